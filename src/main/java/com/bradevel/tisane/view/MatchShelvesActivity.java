/*
 * Two-step shelving screen: a recipe code entered in rcEdit is looked up on the server, then a
 * shelf code entered in hjEdit is posted with fields copied from that lookup. recipeInfo stores a
 * successful response in obj and the patient name in recipientName. The hjEdit handler refuses to
 * post until both are set, and a successful post clears them, so each shelving needs a fresh
 * lookup. Both requests go to Constant.URL with a TP number appended and both store the reply's SF
 * in Constant.SF. Results are shown with a centered custom toast, sounds and focus moves between
 * the two fields.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import org.apache.commons.lang3.StringUtils;

/**
 *  处方上架
 *
 */
public class MatchShelvesActivity extends BaseActivity {
	/**
	 * Read from the session when the screen is set up; its id is sent with every shelving request.
	 */
	private Employee employee = null;
    private EditText rcEdit,hjEdit;
    private ImageView backImage;
    private LinearLayout remarkLayout;
    private TextView remark;
    private TextView invoiceCodeText;//处方号
    private TextView recipientNameText;//病人姓名
    private TextView packagePasteText;//帖数
    private TextView totalPackagePasteText;//总包数
    /**
     * Last successful lookup reply; null means no lookup is ready to be shelved.
     */
    private JsonObject obj;//用于保存返回值
    /**
     * Set only when the lookup reply contains recipientName; while it is empty, shelving is
     * refused.
     */
    private String recipientName = "";



    private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MatchShelvesActivity.this.finish();
		}
	};


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_match_shelves );
        backImage = (ImageView) findViewById(R.id.backImage);
        rcEdit = (EditText)findViewById(R.id.rcEdit);
        hjEdit = (EditText)findViewById(R.id.hjEdit);
        invoiceCodeText = (TextView)findViewById(R.id.invoiceCodeText);
        remark = (TextView) findViewById(R.id.remark);
        remarkLayout = (LinearLayout) findViewById(R.id.remarkLayout);
        remarkLayout.setVisibility(View.GONE);
        recipientNameText = (TextView)findViewById(R.id.recipientNameText);
        packagePasteText = (TextView)findViewById(R.id.packagePasteText);
        totalPackagePasteText = (TextView)findViewById(R.id.totalPackagePasteText);
        // Plain text input for both fields, so codes of any characters can be typed or sent by a
        // scanner.
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        hjEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        backImage.setOnClickListener(backListener);
        rcEdit.setOnKeyListener(rcListener);
        hjEdit.setOnKeyListener(hjListener);
        employee = SessionModel.getInstant().employee;

    }

    OnKeyListener rcListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Fires only on Enter release, so one key press sends one request; returning false
			// leaves the event unconsumed.
			if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
				recipeInfo();
			}
			return false;
		}
	};
    OnKeyListener hjListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
				// Newlines are stripped because Enter can leave a line break in the field text.
				String recipeCode=rcEdit.getText().toString().replace("\n", ""),
                    shelvesCode=hjEdit.getText().toString().replace("\n", "");
				// With either code empty, nothing happens and no message is shown.
				if(recipeCode.equals("")||shelvesCode.equals("")){
					return false;
				}
                // Guards against shelving before a successful lookup; focus goes back to the
                // recipe field.
                if( recipientName.equals("") || obj == null ){
                    showToast( "\u8bf7\u5148\u6839\u636e\u5904\u65b9\u53f7\u8fdb\u884c\u76f8\u5e94\u7684\u67e5\u8be2!", Color.RED );
                    rcEdit.requestFocus();
                    return false;
                }

				JsonObject objparam=new JsonObject();
				objparam.addProperty("recipeCode", recipeCode);
				objparam.addProperty("shelvesCode", shelvesCode);
				// carryId, recipeId and belong come from the stored lookup reply, not from the
				// screen.
				objparam.addProperty("carryId", obj.get("carryId").getAsInt() );
				objparam.addProperty("recipeId", obj.get("recipeId").getAsInt() );
                // The payload carries invoiceCode when the lookup had one, otherwise
                // inpatientArea.
                if( obj.has("invoiceCode") ){
                    objparam.addProperty("invoiceCode", obj.get("invoiceCode").getAsString() );
                }else{
                    objparam.addProperty("inpatientArea", obj.get("inpatientArea").getAsString() );
                }
                objparam.addProperty("belong", obj.get("belong").getAsInt() );
				objparam.addProperty("employeeId",employee.getEmployeeId().toString() );

				String URL = Constant.URL + "57";
				HttpUtils.post(URL, objparam.toString(), result -> {
					// A null result means no usable reply; the lookup state is kept so the user
					// can simply retry.
					if( result == null ) {
						MyToast.showWarning( MatchShelvesActivity.this, "\u8fde\u63a5\u8fdc\u7a0b\u670d\u52a1\u5668\u5931\u8d25,\u8bf7\u91cd\u8bd5." );
						return;
					}

					JsonObject jsonObject = result.getAsJsonObject();
					// A reply without SF clears only the shelf field so another shelf code can be
					// scanned.
					if( jsonObject.get("SF") == null ){
						hjEdit.setText("");
						hjEdit.requestFocus();
						showToast("\u540e\u53f0\u9519\u8bef", Color.RED);

					} else {
                        // toString keeps JSON quotes, which are stripped: a string "1" and a
                        // number 1 both become 1.
                        Constant.SF = jsonObject.get("SF").toString().replace("\"","");
                        // On SF "1" all fields and the lookup state are reset so the next recipe
                        // starts from scratch.
                        if ("1".equals(Constant.SF)) {
                            rcEdit.requestFocus();
                            TcmApplication.play( R.raw.put_on_shelves_suc );
                            showToast(("" + jsonObject.get("feedbackMsg")).replace("\"", ""), Color.GREEN);
                            initText();
                            obj = null;
                            recipientName = "";

                        } else {
                            // On failure the lookup is kept, so only the shelf code has to be
                            // scanned again.
                            hjEdit.setText("");
                            hjEdit.requestFocus();
                            TcmApplication.play( R.raw.put_on_shelves_fail );
                            showToast(("" + jsonObject.get("errMsg")).replace("\"", ""), Color.RED);
                        }
					}
				});

			}
			return false;
		}
	};

    /**
     * Looks up the recipe code with TP 59; an empty code sends nothing.
     */
    private void recipeInfo(){
        String recipeCode = rcEdit.getText().toString().replace("\n", "");
        if( recipeCode.equals("") ) {
            return;
        }
        String URL = Constant.URL + "59";
        JsonObject object = new JsonObject();
        object.addProperty("recipeCode", recipeCode );

        HttpUtils.post(URL, object.toString(), result -> {
            if( result == null ) {
                MyToast.showWarning( MatchShelvesActivity.this, "\u8fde\u63a5\u8fdc\u7a0b\u670d\u52a1\u5668\u5931\u8d25,\u8bf7\u91cd\u8bd5." );
                return;
            }
			JsonObject response = result.getAsJsonObject();
			// The state check runs before SF is read; a 999 state ends the lookup with showError
			// and a sound.
			if( response.has( "state" ) && "999".equals( response.get("state").getAsString() ) ) {
				showError( "\u5904\u65b9\u5df2\u4f5c\u5e9f", false );
				TcmApplication.play( R.raw.invalid_recipe );
				return;
			}
			Log.e( "object ", response.toString() );
            Constant.SF = response.get("SF").toString().replace("\"", "");
            if("1".equals(Constant.SF)) {
                obj = response;
                hjEdit.requestFocus();
                // The remark row is shown only when the field exists, is not JSON null and is not
                // blank.
                if(obj.has("shelvesRemark") && !obj.get("shelvesRemark").isJsonNull() && StringUtils.isNotBlank( obj.get("shelvesRemark").getAsString() ) ){
                    remarkLayout.setVisibility(View.VISIBLE);
                    remark.setText(obj.get("shelvesRemark").toString().replace("\"", ""));
                } else {
                    remarkLayout.setVisibility(View.GONE);
                }

                if(obj.has("invoiceCode")){
                    invoiceCodeText.setText( obj.get("invoiceCode").toString().replace("\"","") );
                }
                if(obj.has("recipientName")){
                    recipientNameText.setText( obj.get("recipientName").toString().replace("\"","") );
                    // Read back from the label, so recipientName holds the quote-stripped text.
                    recipientName = recipientNameText.getText().toString();
                }
                if(obj.has("quantity")){
                    // A fixed unit suffix is appended to the count; the same is done for
                    // totalPackagePaste below.
                    packagePasteText.setText( obj.get("quantity").toString().replace("\"","") + "\u5e16" );
                }
                if(obj.has("totalPackagePaste")){
                    totalPackagePasteText.setText( obj.get("totalPackagePaste").toString().replace("\"","") + "\u5305" );
                }
            } else {
                // Any SF other than "1" clears the screen, drops the lookup and passes the raw
                // result to MyToast.hasErrorMsg.
                initText();
                obj = null;
                rcEdit.requestFocus();
                MyToast.hasErrorMsg( MatchShelvesActivity.this, result );
            }

        });
    }

    //设置输入框可编辑/不可编辑模式
    private void editLoseFouce(boolean isFo){
        // Sets both focus flags on both fields together so key and touch focus stay in step.
        rcEdit.setFocusable(isFo);
        rcEdit.setFocusableInTouchMode(isFo);
        hjEdit.setFocusable(isFo);
        hjEdit.setFocusableInTouchMode(isFo);
    }

    /**
     * 初始化文本控件
     */
    private void initText(){
        // Clears only the views; callers reset obj and recipientName themselves.
        rcEdit.setText("");
        hjEdit.setText("");
        invoiceCodeText.setText("");
        recipientNameText.setText("");
        packagePasteText.setText("");
        totalPackagePasteText.setText("");
        remarkLayout.setVisibility(View.GONE);
    }

    /**
     * 弹出提示信息
     * @param msg 提示内容
     * @param color 提示信息颜色 如：绿色Color.GREEN
     */
    private void showToast(String msg,int color){
        // Inflates the mytoast layout, colours only its text, and centres it with long duration.
        Toast toast = new Toast(MatchShelvesActivity.this);
        LayoutInflater inflater = LayoutInflater.from(MatchShelvesActivity.this);
        View view = inflater.inflate(R.layout.mytoast, null,false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
