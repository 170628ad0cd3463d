/*
 * Runs a two-step bulk shelving screen. The first code, typed or scanned, is looked up as a shelf,
 * and the shelf is shown. Each later code is looked up as a recipe and added to a list with no
 * repeated rc. Confirm posts the shelf, its type, the employee id and every listed row. Whether
 * shelfCode's text is empty decides how a code is handled. list and uniCheckMap change together,
 * and clearData resets both along with the shelf. Each server reply writes its SF value into the
 * shared static Constant.SF.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NoFastUtil;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//批量上架
public class BulkShelves extends BaseActivity {
    private EditText rcEdit;//扫码输入框
    private ListView drlist;//列表数据
    private ImageView backImage;
    private Button confirmButton;//确定按钮
    private Button scanBtn;
    //选中数据
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    //底部计数器
    private TextView recipeCount;
    //用于去除重复数据
    HashMap<String, String> uniCheckMap = new HashMap<String, String>();
    //中间布局
    private LinearLayout head_layout;
    //货架号文本框
    private TextView shelfCode;
    //货架类型
    private Integer shelvesType;
    /**
     * Shows the shelf type name returned by the shelf lookup. The numeric type is kept in
     * shelvesType and sent with every recipe lookup and with the save.
     */
    private TextView shelfType;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bulk_shelves);

        drlist = findViewById(R.id.drlist);
        backImage = findViewById(R.id.backImage);
        rcEdit = findViewById(R.id.rcEdit);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        backImage.setOnClickListener(backListener);
        rcEdit.setOnKeyListener(rcListener);
        head_layout = findViewById(R.id.head_layout);
        // The shelf header stays hidden until a shelf lookup succeeds, and clearData hides it
        // again after a save.
        head_layout.setVisibility(View.INVISIBLE);
        shelfCode = findViewById(R.id.shelfCode);
        shelfType = findViewById(R.id.shelfType);

        scanBtn = findViewById(R.id.scan_btn);
        // Opens CodeScanner with request code 1. The scanned code comes back through
        // onActivityResult, which sends it down the same shelf-or-recipe path as the Enter key.
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BulkShelves.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        });

        recipeCount = findViewById(R.id.recipeCount);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmButtonListener);
        getIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The scanner returns its code in the extra named "result".
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            // Like the Enter path: a shelf code until a shelf is chosen, then recipe codes.
            if (shelfCode.getText() == null || "".equals(shelfCode.getText())) {
                shelfInfo(scanResult);
            } else {
                recipeInfo(scanResult);
            }
        }
    }

    //监听退出
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            backAlert();
        }
    };

    //点击退出返回上一个页面
    private void backAlert() {
        // Only rows in the list count as unsaved work; a chosen shelf with no rows exits without
        // asking.
        if (list.size() > 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("请确认")
                    .setMessage("存在未保存的数据，是否强制退出？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            // The dialog can't be dismissed by tapping outside it, so the user must choose. The
            // negative button does nothing, so the list is kept.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            finish();
        }
    }

    //监听EditText
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            // Only the key-up of Enter triggers a lookup, so one press sends one request rather
            // than two. Returning false leaves the event to the default handling.
            if (arg1 == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_UP) {
                // Strips newlines the input may carry; for example "A12\n" becomes "A12".
                String currct = rcEdit.getText().toString().replace("\n", "");
                //请扫描货架号
                if (shelfCode.getText() == null || "".equals(shelfCode.getText())) {
                    shelfInfo(currct);
                } else {
                    recipeInfo(currct);
                }
            }
            return false;
        }
    };

    //查询货架信息
    private void shelfInfo(final String currct) {
        // The field is cleared before the empty check, so an empty Enter just resets the field and
        // sends nothing.
        rcEdit.setText("");
        if (currct.equals("")) {
            return;
        }
        JsonObject param = new JsonObject();
        param.addProperty("shelvesCode", currct);
        // Posts the shelf code to Constant.URL + "571". The lambda receives a Gson element.
        HttpUtils.post(Constant.URL + "571", param.toString(), result -> {
            // Refocusing and clearing come before the error check, so the field is ready for the
            // next scan even when the lookup fails.
            rcEdit.requestFocus();
            initText();
            if (MyToast.hasErrorMsg(this, result)) {
                return;
            }
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            if (object.get("SF") == null) {
                showToast("没有找到该货架", Color.RED);
                return;
            }
            // Stripping quotes makes a string and a number read the same: a JSON string "1" prints
            // as "\"1\"" and becomes "1", and a numeric 1 prints as "1".
            Constant.SF = object.get("SF").toString().replace("\"", "");
            // Only SF "1" fills in the shelf. Any other value leaves the screen unchanged and
            // shows no message.
            if ("1".equals(Constant.SF)) {
                String code = object.getAsJsonObject().get("shelvesCode").getAsString();
                String type = object.getAsJsonObject().get("shelvesTypeName").getAsString();
                this.shelvesType = object.getAsJsonObject().get("shelvesType").getAsInt();
                head_layout.setVisibility(View.VISIBLE);
                shelfCode.setText(code);
                shelfType.setText(type);
                // From here on shelfCode is not empty, so the Enter key and the scanner send codes
                // to recipeInfo.
                rcEdit.setHint("请扫描处方条码");
            }
        });
    }

    //查询处方信息
    private void recipeInfo(final String currct) {
        rcEdit.setText("");
        if (currct.equals("")) {
            return;
        }
        JsonObject param = new JsonObject();
        param.addProperty("rc", currct);
        // Sends the shelf type chosen by shelfInfo along with the recipe code.
        param.addProperty("shelvesType", shelvesType);
        HttpUtils.post(Constant.URL + "572", param.toString(), result -> {
            rcEdit.requestFocus();
            initText();
            if (MyToast.hasErrorMsg(this, result)) {
                return;
            }
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            if (object.get("SF") == null) {
                showToast("没有找到该处方", Color.RED);
                return;
            }
            Constant.SF = object.get("SF").toString().replace("\"", "");
            if ("1".equals(Constant.SF)) {
                String rc = object.getAsJsonObject().get("rc").getAsString();
                // Repeats are detected by the rc the server returns, not by the typed text. Two
                // typed codes that resolve to the same rc are rejected the second time.
                if (uniCheckMap.containsKey(rc)) {
                    showToast("该处方已在列表中", Color.RED);
                    return;
                } else {
                    // The row keys rId, rc, rn and q are read back by the confirm handler, which
                    // sends rn under the name "name".
                    Map map = new HashMap();
                    map.put("rId", object.getAsJsonObject().get("id").getAsString());
                    map.put("rc", rc);
                    map.put("rn", object.getAsJsonObject().get("name").getAsString());
                    map.put("q", object.getAsJsonObject().get("q").getAsString());
                    // uniCheckMap mirrors the rc values in list; clearData empties both together.
                    uniCheckMap.put(rc, rc);
                    list.add(map);
                    recipeCount.setText(String.valueOf(list.size()));
                }
                // A new adapter over the whole list is built and attached after each added row. A
                // missing value shows as empty text.
                ListViewAdapter listViewAdapter = new ListViewAdapter<Map<String, Object>>(this, R.layout.deliver_receive_list) {
                    @Override
                    public void fillRow(View row, Map<String, Object> obj) {
                        ((TextView) row.findViewById(R.id.rcText)).setText(obj.get("rc") == null ? "" : obj.get("rc").toString());
                        ((TextView) row.findViewById(R.id.nameText)).setText(obj.get("rn") == null ? "" : obj.get("rn").toString());
                        ((TextView) row.findViewById(R.id.numberText)).setText(obj.get("q") == null ? "" : obj.get("q").toString());
                    }
                };
                listViewAdapter.updateDatas(list);
                drlist.setAdapter(listViewAdapter);
            }
        });
    }

    //点击确定
    View.OnClickListener confirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // With an empty list nothing is sent and no message appears.
            if (list.size() == 0) {
                return;
            }
            // When NoFastUtil.isFastClick returns true, the tap is rejected with a toast and no
            // request goes out.
            if (NoFastUtil.isFastClick()) {
                TcmApplication.toast("操作过快,请稍后再试");
                return;
            }
            JsonObject param = new JsonObject();
            // Reads the employee id from the session's employee, so an employee must be set in
            // SessionModel.
            param.addProperty("em", SessionModel.getInstant().employee.getEmployeeId());
            param.addProperty("shelvesCode", shelfCode.getText().toString());
            param.addProperty("shelvesType", shelvesType);
            JsonArray jsonArray = new JsonArray();
            // Turns each row into an object. Concatenating with "" turns a missing value into the
            // text "null".
            for (Map map : list) {
                JsonObject obj = new JsonObject();
                obj.addProperty("rId", "" + map.get("rId"));
                obj.addProperty("rc", "" + map.get("rc"));
                obj.addProperty("name", "" + map.get("rn"));
                obj.addProperty("q", "" + map.get("q"));
                jsonArray.add(obj);
            }
            param.add("idArray", jsonArray);
            // Posts the whole batch to Constant.URL + "573" under "idArray".
            HttpUtils.post(Constant.URL + "573", param.toString(), result -> {
                // On an error reply the callback ends before refocusing and keeps all data.
                if (MyToast.hasErrorMsg(BulkShelves.this, result)) return;
                // A missing SF, like any SF other than "1", keeps the list and the shelf so the
                // user can try again.
                if (result.getAsJsonObject().get("SF") == null) {
                    rcEdit.requestFocus();
                    return;
                }
                Constant.SF = result.getAsJsonObject().get("SF").toString().replace("\"", "");
                // Only SF "1" clears the rows and the shelf, which sends the screen back to shelf
                // scanning. Other SF values keep everything for another try.
                if ("1".equals(Constant.SF)) {
                    initText();
                    clearData();
                    showToast("保存成功", Color.GREEN);
                }
                rcEdit.requestFocus();
            });
        }
    };

    /**
     * 清空输入框
     */
    private void initText() {
        rcEdit.setText("");
    }

    /**
     * 清空数据
     */
    private void clearData() {
        uniCheckMap.clear();
        list.clear();
        // After list.clear() the counter reads "0".
        recipeCount.setText(String.valueOf(list.size()));

        // An empty shelf code makes the next code go to shelfInfo again.
        shelfCode.setText("");
        shelvesType = null;
        shelfType.setText("");
        head_layout.setVisibility(View.INVISIBLE);
        rcEdit.setHint("请扫描货架号");
        // Attaches a fresh adapter over the now-empty list, so the ListView shows no rows.
        ListViewAdapter listViewAdapter = new ListViewAdapter<Map<String, Object>>(this, R.layout.deliver_receive_list) {
            @Override
            public void fillRow(View row, Map<String, Object> obj) {
                ((TextView) row.findViewById(R.id.rcText)).setText("");
                ((TextView) row.findViewById(R.id.nameText)).setText("");
                ((TextView) row.findViewById(R.id.numberText)).setText("");
            }
        };
        listViewAdapter.updateDatas(list);
        drlist.setAdapter(listViewAdapter);
    }

    /**
     * 提示消息
     */
    private void showToast(String msg, int color) {
        // Builds a long, centred toast from R.layout.mytoast with the message in the given colour.
        Toast toast = new Toast(this);// 获取Toast实例
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView title = view.findViewById(R.id.text);
        title.setText(msg);
        title.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);// 设置Toast显示的时间长度
        toast.setView(view);// 设置Toast要显示的View
        // 设置显示的位置的，三个参数 第一个：显示的位置 第二个：距离X轴的距离 第三个：距离Y轴的距离
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();// 显示当前Toast
    }
}
