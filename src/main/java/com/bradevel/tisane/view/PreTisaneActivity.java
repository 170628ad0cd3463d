/*
 * An Android screen for the first-boil and add-later steps of a recipe: the operator scans a code,
 * the server is queried, and the matching medicines are listed for viewing or selection. Pressing
 * Enter in the input runs intpuListener, which stores the scanned text and calls query(). The
 * query callback either fills the list, switching to multi-choice mode and showing the save button
 * in the selectable states, or calls showRecipe() so the next scan is read as a machine code. The
 * save button posts the ticked medicines, and reset() returns the screen to recipe scanning. The
 * fields recipeId, scanMachine, machineCode, xjMedicine and isAfterTisane carry state between
 * these steps.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreTisaneActivity extends BaseActivity {
	private ImageView backImage;
	private Button preTisaneSaveBtn;
	private EditText preTisaneInput;
	private ListView preTisaneListView;
	private ProgressDialog pd;
	/**
	 * Medicine array from the last query response; the save handler indexes into it by checked
	 * row, which works because the list rows were built from it in the same order.
	 */
	private JsonArray xjMedicine;
	private TextView preTisaneStatusText;// 先煎中，表示状态
	private View recipe_info;
	private TextView recipe_label, recipe_patient;
	/**
	 * Not cleared by reset(), so the machine-scan re-query and the later save post still send the
	 * scanned recipe.
	 */
	private String recipeId;
	private JsonObject recipe;
	/**
	 * Set only by showRecipe() and cleared by reset(); while true, the next Enter is read as a
	 * machine code and requests carry machineCode.
	 */
	private boolean scanMachine = false;
	private String machineCode;
	
	/**
	 * Chooses the save messages and endpoint; only the query states 2 (false) and 22 (true) set
	 * it.
	 */
	private boolean isAfterTisane = false;

	private ArrayAdapter<String> adapter;

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pre_tisane);
		pd = new ProgressDialog(this);
		backImage = (ImageView) findViewById(R.id.backImage);
		preTisaneInput = (EditText) findViewById(R.id.preTisaneInput);
		preTisaneInput.setInputType(InputType.TYPE_CLASS_TEXT);
		preTisaneInput.setOnKeyListener(intpuListener);
		preTisaneStatusText = (TextView) findViewById(R.id.preTisaneStatusText);
		preTisaneListView = (ListView) findViewById(R.id.preTisaneListView);
		preTisaneListView.setItemsCanFocus(false);//1. 首先列表项中若有控件需要设置setItemsCanFocus为false  2.设置listview选项模式多选模式：setChoiceModel(ListView.CHOICE_MODE_MULTIPLE) 
		preTisaneListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		preTisaneSaveBtn = (Button) findViewById(R.id.preTisaneSaveBtn);
		
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		recipe_info = findViewById(R.id.recipe_info);
		recipe_label = (TextView) findViewById(R.id.recipe_label);
		recipe_patient = (TextView) findViewById(R.id.recipe_patient);
		
		preTisaneSaveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String emptyMsg = isAfterTisane?"请选择后下药品":"请选择先煎药品";
				String startText = isAfterTisane?"后下开始":"先煎开始";
				JsonArray selectedArray = new JsonArray();
				// Each checked row id is used as an index into xjMedicine; for example, ticking
				// rows 0 and 2 adds elements 0 and 2.
				for (int i = 0; i < preTisaneListView.getCheckItemIds().length; i++) {
					selectedArray.add(xjMedicine.get((int) preTisaneListView.getCheckItemIds()[i]));
				}
				if (selectedArray.size() == 0) {
					MyToast.showWarning(PreTisaneActivity.this,emptyMsg);
					return;
				}
				// A selection can exist without a recipe only if recipeId was never set, so this
				// guards the post.
				if(StringUtils.isBlank(recipeId)) {
					showError("请扫描处方号！");
					return;
				}
				JsonObject params=new JsonObject();
				params.addProperty("rc", recipeId);
				params.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
				params.add("selectedArray", selectedArray);
				Log.d("params ===>", params.toString());
				
				// Added after the log line, so the logged params never show machineCode.
				if(scanMachine) {
					params.addProperty("machineCode", machineCode);
				}
				// The endpoint number appended to Constant.URL is 44 in add-later mode and 34 in
				// first-boil mode.
				post(Constant.URL + (isAfterTisane ? 44 : 34), params.toString(),new HttpCallback(){
					@Override
					public void success(String data) {
						if (data == null) return;
						Log.d("result ===>", data);
						JSONObject result = JSON.parseObject(data);
						// Double quotes are stripped so the comparison with "1" holds whether SF
						// arrives quoted or not.
						String SF = result.get("SF").toString().replace("\"","");
						Integer state = result.getInteger("s");
						if("1".equals(SF)){
							playsong(true);
							List<String> list = new ArrayList<String>();
							// Rows are rebuilt from the ticked items only, each as name plus
							// minutes, with 0 when the time is JSON null;
							// {"medicineName":"A","fristBoilTime":15} gives "A(15分钟)".
							for (JsonElement item : selectedArray) {
								list.add(item.getAsJsonObject().get("medicineName").getAsString()+"("
							+(!item.getAsJsonObject().get("fristBoilTime").isJsonNull()?item.getAsJsonObject().get("fristBoilTime").getAsInt():0)+"分钟"+")");
							}
							// 处方已处于先煎过程中
							if (state == 16) {
								showStatusInfo("该处方正在先煎过程中");
							}
							// The plain layout replaces the multi-choice one, so the saved rows
							// are shown without checkboxes and cannot be ticked again.
							adapter = new ArrayAdapter<String>(PreTisaneActivity.this, android.R.layout.simple_list_item_1,list);
							preTisaneListView.setAdapter(adapter);
							preTisaneSaveBtn.setVisibility(View.GONE);
							//提示
							showError(startText,false);
							// Returns the input to recipe scanning while the saved rows stay on
							// screen.
							reset();
						}else{
							playsong(false);
						}
					}
					@Override
					public void returned() {
						
					}
				});
			}
		});
		
		reset();

	}

	private OnKeyListener intpuListener = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter is consumed on both down and up, but work is done only on up, so one scan
			// triggers one query.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if(scanMachine) {
						// In machine mode the input is taken as the machine code and recipeId
						// keeps the earlier scan.
						machineCode = preTisaneInput.getText() != null ? preTisaneInput.getText().toString().trim() : null;
						if (StringUtils.isBlank(machineCode)) {
							return true;
						}
						preTisaneInput.setText("");
						query();
					} else {
						String input = preTisaneInput.getText() != null ? preTisaneInput.getText().toString().trim(): null;
						if (StringUtils.isNotBlank(input)) {
							recipeId = input;
							// The save button is hidden until the new query decides whether
							// selection is allowed.
							preTisaneSaveBtn.setVisibility(View.GONE);
							Log.d("recipeId ===>", recipeId);
							if (StringUtils.isBlank(recipeId)) {
								return true;
							}
							preTisaneInput.setText("");
							query();
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Posts the recipe code, employee id and, in machine mode, the machine code to endpoint 33,
	 * then routes on the response.
	 */
	private void query() {
		JsonObject params=new JsonObject();
		params.addProperty("rc", recipeId);
		params.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
		if(scanMachine) {
			params.addProperty("machineCode", machineCode);
		}
		// The dialog is hidden in returned(), not in success().
		progress("正在查询，请稍后...");
		post(Constant.URL + 33, params.toString(), new HttpCallback() {
			@Override
			public void success(String data) {
				// Gson yields null for empty data, in which case the screen is left unchanged.
				JsonObject result = new Gson().fromJson(data, JsonObject.class);
				if (result == null) return;
				//处方检查
				if (result.has("state") && "999".equals(result.get("state").getAsString())) {
					reset();
					showError("处方已作废", false);
					TcmApplication.play(R.raw.invalid_recipe);
					return;
				}
				if(hasErrorMsg(result)) {
					return;
				}
				// The response is kept for showRecipe(), which fills the labels; the list and SF
				// are not examined in this case.
				if(result.has("scanMachine") && "1".equals(result.get("scanMachine").getAsString())) {
					recipe = result;
					showRecipe();
					return;
				}
				// SF picks the branch; only states 2 and 22 use checkboxes and show the save
				// button, and every other branch calls reset().
				int state = result.get("SF").getAsInt();
				JsonElement message = result.get("errorMsg");
				xjMedicine = result.getAsJsonArray("xjMedicine");
				List<String> list = new ArrayList<String>();
				// A missing xjMedicine leaves the list empty, which in states 2 and 22 leads to
				// the "no medicines" warning.
				if(xjMedicine != null) for (JsonElement item : xjMedicine) {
					list.add(item.getAsJsonObject().get("medicineName").getAsString()+"("
				+(!item.getAsJsonObject().get("fristBoilTime").isJsonNull()?item.getAsJsonObject().get("fristBoilTime").getAsInt():0)+"分钟"+")");
				}
				switch (state) {
				// 未浸泡
				case 5:
					MyToast.showWarning(PreTisaneActivity.this, "该处方还没浸泡，请先进行浸泡");
					reset();
					break;
				// 先煎
				case 1:
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this, android.R.layout.simple_list_item_1,list);
					preTisaneListView.setAdapter(adapter);
					// 显示状态信息
					showStatusInfo("该处方正在先煎过程中");
					reset();
					break;
				// 先煎
				case 3:
					MyToast.showWarning(PreTisaneActivity.this, "该处方没有先煎药品");
					reset();
					break;
				// 流程状态不允许
				case 46:
					TcmApplication.showError(message!=null?message.getAsString():"该流程状态无法先煎后下",false);
					// The same state check as above decides between the void-recipe sound and the
					// general error sound.
					if (result.has("state") && "999".equals(result.get("state").getAsString())) {
						TcmApplication.play(R.raw.invalid_recipe);
					} else {
						TcmApplication.play(R.raw.ccsb);
					}
					reset();
					break;
				// 后下
				case 11:
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this, android.R.layout.simple_list_item_1,list);
					preTisaneListView.setAdapter(adapter);
					// 显示状态信息
					showStatusInfo("该处方正在后下过程中");
					reset();
					break;
				// 先煎
				case 2:
					// reset() is not called here, so recipeId and the checkboxes stay in place for
					// the save button.
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this,
							android.R.layout.simple_list_item_multiple_choice, list);
					preTisaneListView.setAdapter(adapter);
					if (list.size() > 0) {
						preTisaneSaveBtn.setVisibility(View.VISIBLE);
						//处方即时状态提示放在此
						showStatusInfo("请选择先煎药品");
						isAfterTisane = false;
					} else {
                        MyToast.showWarning(PreTisaneActivity.this,"该处方无先煎药品");
						reset();
					}
					break;
				// 后下
				case 22:
					// The same as state 2, but marks the selection as add-later so the save
					// handler uses the add-later endpoint and messages.
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this,
							android.R.layout.simple_list_item_multiple_choice, list);
					preTisaneListView.setAdapter(adapter);
					if (list.size() > 0) {
						preTisaneSaveBtn.setVisibility(View.VISIBLE);
						//处方即时状态提示放在此
						showStatusInfo("请选择后下药品");
						isAfterTisane = true;
					} else {
                        MyToast.showWarning(PreTisaneActivity.this,"该处方无后下药品");
						reset();
					}
					break;
				// 后下
				case 33:
					MyToast.showWarning(PreTisaneActivity.this, "该处方没有后下药品");
					reset();
					break;
				// 先煎
				case 4:
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this, android.R.layout.simple_list_item_1,list);
					preTisaneListView.setAdapter(adapter);
					showStatusInfo("先煎开始");
					reset();
					break;
				case 44:
					adapter = new ArrayAdapter<String>(PreTisaneActivity.this, android.R.layout.simple_list_item_1,list);
					preTisaneListView.setAdapter(adapter);
					showStatusInfo("开始后下");
					reset();
					break;
				case -1:
					MyToast.showWarning(PreTisaneActivity.this, "该处方已经完成先煎/后下或没有需要先煎/后下的药品");
					reset();
					break;

				default:
					MyToast.showWarning(PreTisaneActivity.this, "该处方号不存在");
					reset();
				}
				// Focus returns to the input so the scanner can send the next code without a tap.
				preTisaneInput.requestFocus();
			}

			// 链接完成

			@Override
			public void returned() {
				progress_hide();
			}
		});
	}
	
	/**
	 * Only the machine-scan mode, input, hint and button are cleared; recipeId, xjMedicine, the
	 * list and the status text stay, and only the status colour is reset.
	 */
	private void reset() {
		recipe_info.setVisibility(View.GONE);
		preTisaneSaveBtn.setVisibility(View.GONE);
		scanMachine = false;
		preTisaneInput.setText("");
		preTisaneInput.setHint("请扫描处方号");
		preTisaneStatusText.setTextColor(Color.BLACK);
	}
	
	/**
	 * Switches the screen to machine scanning, with red status text as the prompt; a missing or
	 * null recipeCode or recipientName leaves its label empty.
	 */
	private void showRecipe() {
		recipe_info.setVisibility(View.VISIBLE);
		preTisaneSaveBtn.setVisibility(View.GONE);
		scanMachine = true;
		preTisaneInput.setText("");
		preTisaneInput.setHint("请扫描先煎锅");
		preTisaneStatusText.setText("扫描先煎锅");
		preTisaneStatusText.setTextColor(Color.RED);
		recipe_label.setText("处方号："+(recipe != null && recipe.has("recipeCode") && !recipe.get("recipeCode").isJsonNull() ? recipe.get("recipeCode").getAsString() : ""));
		recipe_patient.setText("姓　名："+(recipe != null && recipe.has("recipientName") && !recipe.get("recipientName").isJsonNull() ? recipe.get("recipientName").getAsString() : ""));
	}

	/**
	 * Black text marks normal status, as opposed to the red machine-scan prompt.
	 */
	private void showStatusInfo(String text) {
		preTisaneStatusText.setText(text);
		preTisaneStatusText.setTextColor(Color.BLACK);
	}
}
