/*
 * Runs the scan screen where a worker first scans an employee code and then prescription codes to
 * record dispensing. Enter in the input field calls search, which routes each scan by its first
 * character, its length, the employee mode and whether an employee is set. Employee scans are
 * posted to the URL ending in 11 and answered by handler2, which stores employeeId. Prescription
 * scans are posted with that id to the URL ending in 2 and answered by handler1. handler1 may open
 * the overlay from showModal, whose force button sets isForceProcess and scans the same code
 * again.
 */
package com.bradevel.tisane.view;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The employee id, mode flags and force flag are plain fields shared by the key listener, the
 * button listeners and the HTTP callbacks, so each scan depends on what earlier scans left in
 * them.
 */
public class DispenseActivity extends BaseActionBarActivity {
  private EditText recipeEdit;
  /** 员工姓名 */
  private TextView employeeText;
  /** 配药班组 */
  private TextView pharmacy_name, pharmacy_code;
  /** 配药班组绑定 */
  private Button ph_bind_btn, switchYg;
  /** 震动 */
  private Vibrator vibrator;
  /** 记录工号 */
  private int employeeId;
  /**
   * Set once from the login config: when true, any scan with no employee set is treated as an
   * employee code, and the switch button is used to release the current employee.
   */
  private Boolean isSwitchYG = false;
  /**
   * One-shot flag: set by the overlay's force button, read and cleared by the next prescription
   * post that adds isForced=1.
   */
  private Boolean isForceProcess = false;
  /**
   * A scan that does not start with "K" and is longer than this is treated as a prescription code;
   * a shorter or equal one is treated as an employee code. It is replaced from the config in
   * setUpViewAndData.
   */
  private int employee_code_length = 9;

  /**
   * Returns true for Enter on both key down and key up so the key never reaches the field's
   * default handling. Only key up starts a search, so one press gives one search.
   */
  OnKeyListener clickListener = new OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        // 得到回车键码，表明输入已经结束
        if (event.getAction() == KeyEvent.ACTION_UP) {
          // Trims the text and drops embedded newlines, so "K1001\n" becomes "K1001".
          String tm = (recipeEdit.getText() != null) ? recipeEdit.getText().toString().trim().replace("\n", "") : "";
          // A typed or scanned code never inherits a force request left over from the overlay.
          isForceProcess = false;
          search(tm);
        }
        return true;
      }
      return false;
    }
  };

  /** activity对外提供的初始化页面的方法 */
  @Override
  protected void setUpViewAndData(Bundle savedInstanceState) {
    // 引入配药界面
    setContentView(R.layout.dispense);
    // In this mode the hint asks only for an employee code until one is accepted.
    isSwitchYG = "Y".equals(LoginActivity.mobileConfig.MOBILE_CHANGE_EMPLOYEE);
    // 初始化员工姓名
    employeeText = (TextView) findViewById(R.id.employeeText);
    // 初始化配药班组相关组件
    pharmacy_name = (TextView) findViewById(R.id.pharmacy_name);
    pharmacy_code = (TextView) findViewById(R.id.pharmacy_code);
    // 初始化输入框
    recipeEdit = (EditText) findViewById(R.id.recipeEdit);
    preventKeyboard(recipeEdit);
    // 为输入框添加键盘点击事件
    recipeEdit.setOnKeyListener(clickListener);
    // 初始化震动
    vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    // The hint tells the worker what the next scan is expected to be.
    recipeEdit.setHint(isSwitchYG ? "扫描工号" : "扫描工号/处方号");
    switchYg = (Button) findViewById(R.id.switchYg);
    switchYg.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears the current employee so the next scan in switch mode goes to the employee lookup
        // again. The button hides itself until handler2 accepts a new employee.
        recipeEdit.setHint("扫描工号");
        recipeEdit.setText("");
        employeeText.setText("");
        employeeId = 0;
        switchYg.setVisibility(View.GONE);
      }
    });
    // Hidden at start; only handler2 shows it, and only in switch mode.
    switchYg.setVisibility(View.GONE);
    ph_bind_btn = (Button) findViewById(R.id.ph_bind_btn);
    ph_bind_btn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears the input and the shown name before opening the binding screen, but employeeId is
        // kept, so the same employee is still used for later prescription scans.
        recipeEdit.setHint("扫描工号/处方号");
        recipeEdit.setText("");
        employeeText.setText("");
        Intent intent = new Intent();
        intent.setClass(DispenseActivity.this, PharmacyBindActivity.class);
        startActivity(intent);

      }
    });
    // The binding button and the pharmacy labels are shown or hidden together by one config flag.
    if ("Y".equals(LoginActivity.mobileConfig.SHOW_WAREHOSE_BINDING)) {
      ph_bind_btn.setVisibility(View.VISIBLE);
      pharmacy_name.setVisibility(View.VISIBLE);
      pharmacy_code.setVisibility(View.VISIBLE);
    } else {
      ph_bind_btn.setVisibility(View.GONE);
      pharmacy_name.setVisibility(View.GONE);
      pharmacy_code.setVisibility(View.GONE);
    }

    if (LoginActivity.mobileConfig != null && LoginActivity.mobileConfig.EMPLOYEE_CODE_LENGTH != null) {
      // Keeps the threshold at 2 or more: a configured 1 becomes 2, and 9 stays 9.
      employee_code_length = Math.max(LoginActivity.mobileConfig.EMPLOYEE_CODE_LENGTH, 2);
    }
  }

  private void search(String tm) {
    try {
      // Blank input clears the field and resets the force flag without any request.
      if (StringUtils.isBlank(tm)) {
        isForceProcess = false;
        recipeEdit.setText("");
        return;
      }
      // The blank check above means tm has at least one character here.
      Boolean needCompareRecipeCode = tm.substring(0, 1).equals("K");
      // Switch mode routes by employee state alone: with no employee every scan is an employee
      // lookup, otherwise every scan is sent as a prescription.
      if (isSwitchYG) {
        if (employeeId == 0) {
          JSONObject jb = new JSONObject();
          jb.put("tm", tm);
          progress("正在查询...");
          post(Constant.URL + "11", jb.toString(), new HttpCallback() {
            @Override
            public void success(String result) {
              handler2(result);
            }

            @Override
            public void returned() {
              progress_hide();
            }
          });
        } else {
          JSONObject jb2 = new JSONObject();
          jb2.put("tm", tm);
          jb2.put("ei", employeeId);
          // isForced is sent only once; clearing the flag here makes the next scan a normal one
          // again.
          if (isForceProcess) {
            jb2.put("isForced", 1);
            isForceProcess = false;
          }
          progress("正在查询...");
          post(Constant.URL + "2", jb2.toString(), new HttpCallback() {
            @Override
            public void success(String result) {
              handler1(result);
            }

            @Override
            public void returned() {
              progress_hide();
            }
          });
        }
      } else {
        // In normal mode a leading "K" marks a prescription whatever its length, but it still
        // needs an employee to be set first.
        if (needCompareRecipeCode) {
          if (employeeId == 0) {
            showToast("请先扫描员工工号！", Color.RED);
            recipeEdit.setText("");
            playsong(false);
          } else {
            JSONObject jb2 = new JSONObject();
            jb2.put("tm", tm);
            jb2.put("ei", employeeId);
            if (isForceProcess) {
              jb2.put("isForced", 1);
              isForceProcess = false;
            }
            progress("正在查询...");
            post(Constant.URL + "2", jb2.toString(), new HttpCallback() {
              @Override
              public void success(String result) {
                handler1(result);
              }

              @Override
              public void returned() {
                progress_hide();
              }
            });
          }
        } else if (tm.length() > employee_code_length) {
          if (employeeId == 0) {
            showToast("请先扫描员工工号！", Color.RED);
            playsong(false);
            recipeEdit.setText("");
          } else {
            JSONObject jb2 = new JSONObject();
            jb2.put("tm", tm);
            jb2.put("ei", employeeId);
            if (isForceProcess) {
              jb2.put("isForced", 1);
              isForceProcess = false;
            }
            progress("正在查询...");
            post(Constant.URL + "2", jb2.toString(), new HttpCallback() {
              @Override
              public void success(String result) {
                handler1(result);
              }

              @Override
              public void returned() {
                progress_hide();
              }
            });
          }
        } else {
          // Short codes in normal mode always go to the employee lookup, so scanning another
          // employee code replaces the current employee without pressing switch.
          JSONObject jb = new JSONObject();
          jb.put("tm", tm);
          progress("正在查询...");
          post(Constant.URL + "11", jb.toString(), new HttpCallback() {
            @Override
            public void success(String result) {
              handler2(result);
            }

            @Override
            public void returned() {
              progress_hide();
            }
          });
        }
      }
    } catch (JSONException e) {
      // Only the JSONObject put calls can throw here; the error is logged and the scan is dropped.
      Log.e("DispenseActivity", "onKey: ", e);
    }
  }

  /**
   * Uses the custom toast layout so the message can be colored, shown for the long duration and
   * centered.
   */
  private void showToast(String str, int color) {
    Toast toast = new Toast(this);
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.mytoast, null);
    TextView tv = (TextView) view.findViewById(R.id.text);
    tv.setText(str);
    tv.setTextColor(color);
    toast.setDuration(Toast.LENGTH_LONG); // 设置可以看到的时长
    toast.setView(view); // 把布局文件设置到toast中
    toast.setGravity(Gravity.CENTER, 0, 0); // 设置显示的位置为中央
    toast.show();
  }

  /**
   * Adds the overlay as a child of the view found from recipeEdit by
   * TcmApplication.findSuitableParent. Each button removes it again, so every call adds one more
   * overlay until a button is pressed.
   */
  private void showModal(final JSONObject recipe) {
    try {
      final ViewGroup root = TcmApplication.findSuitableParent(recipeEdit);
      final View wrap_view = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.forced_process_modal,
          null);
      Button continueButton = (Button) wrap_view.findViewById(R.id.continueButton);
      continueButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // Continue drops the scan and leaves the force flag unset.
          recipeEdit.setText("");
          root.removeView(wrap_view);
        }
      });
      Button forceButton = (Button) wrap_view.findViewById(R.id.forceButton);
      forceButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          try {
            // The flag must be set before search, because search reads it when building the
            // request. The code is then routed again by the same prefix and length rules.
            isForceProcess = true;
            search(recipe.getString("recipeCode"));
            root.removeView(wrap_view);
          } catch (JSONException e) {
            Log.e("DispenseActivity", "showModal: ", e);
          }
        }
      });
      LinearLayout requisitionView = (LinearLayout) wrap_view.findViewById(R.id.requisitionModal);
      TextView hospital_company = (TextView) requisitionView.findViewById(R.id.hospital_name);
      // Any key missing from the recipe shows as an empty text; quantity falls back to "0帖".
      hospital_company.setText(recipe.has("hospitalCompany") ? recipe.getString("hospitalCompany") : "");
      TextView category = (TextView) requisitionView.findViewById(R.id.mzzy);
      category.setText(recipe.has("belongName") ? recipe.getString("belongName") : "");
      TextView recipeCode = (TextView) requisitionView.findViewById(R.id.sys_recipe_code);
      recipeCode.setText(recipe.has("recipeCode") ? recipe.getString("recipeCode") : "");
      TextView recipeUserName = (TextView) requisitionView.findViewById(R.id.recipient_name);
      recipeUserName.setText(recipe.has("recipientName") ? recipe.getString("recipientName") : "");
      TextView quantity = (TextView) requisitionView.findViewById(R.id.total_package);
      quantity.setText(recipe.has("quantity") ? recipe.getString("quantity") + "帖" : "0帖");
      TextView deliverTime = (TextView) requisitionView.findViewById(R.id.delivery_time);
      deliverTime.setText(recipe.has("deliverTimeStr") ? recipe.getString("deliverTimeStr") : "");
      TextView processTime = (TextView) requisitionView.findViewById(R.id.process_time);
      processTime.setText(recipe.has("processTimeStr") ? recipe.getString("processTimeStr") : "");
      root.addView(wrap_view);
    } catch (JSONException e) {
      Log.e("DispenseActivity", "showModal: ", e);
    }
  }

  /**
   * 处理处方配药号扫描的返回结果
   */
  private void handler1(String result) {

    // An empty result is treated as the server being unreachable: a toast, the failure sound and a
    // vibration.
    if ("".equals(result)) {
      Toast.makeText(getApplicationContext(), LoginActivity.MSG_SERVER_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
      playsong(false);
      vibrate();
      return;
    }
    try {
      JSONObject jb = new JSONObject(result);
      // State "999" is checked before any other field and plays the invalid-recipe sound; here no
      // rs is needed.
      if (jb.has("state") && "999".equals(jb.getString("state"))) {
        recipeEdit.setText("");
        showError("处方已作废", false);
        TcmApplication.play(R.raw.invalid_recipe);
        return;
      }
      // When hasErrorMsg reports true, only the input is cleared and the phone vibrates; rs is not
      // read.
      if (hasErrorMsg(jb, true)) {
        recipeEdit.setText("");
        vibrate();
        return;
      }
      String rs = jb.getString("rs");
      // Each known rs code clears the input and shows its own red message. Only "d" plays the
      // invalid-recipe sound; the others play the failure sound.
      if (rs.equals("n")) {
        showToast("该处方不存在!", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else if (rs.equals(String.valueOf(17))) {
        showToast("该处方未审方，\n请先审方再配药！", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else if (rs.equals("18")) {
        showToast("该处方已被锁定，\n请先解锁再配药！", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else if (rs.equals("0")) {
        showToast("该处方刚已配过药，\n请确认你是否重复配药！", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else if (rs.equals("d")) {
        showToast("该处方已作废！！", Color.RED);
        TcmApplication.play(R.raw.invalid_recipe);
        recipeEdit.setText("");
      } else if (rs.equals("-1")) {
        showToast("服务器异常，请重新扫描!", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else {
        // Any other rs with a recipe object opens the overlay; without one, only "1" and "2"
        // change the screen.
        if (jb.has("recipe") && jb.get("recipe") != null) {
          showModal(jb.getJSONObject("recipe"));
        } else {
          if (rs.equals("1")) {
            // 震动关-开-关-开
            vibrator.vibrate(new long[] { 100, 200, 100, 200 }, -1);
            // 播放一个声音
            playsong(true);
            showToast("配药成功!", Color.GREEN);
            recipeEdit.setText("");
          } else if (rs.equals("2")) {
            // 震动关-开-关-开
            vibrator.vibrate(new long[] { 100, 200, 100, 200 }, -1);
            // For "2" the text shown comes from the server's msg field and no sound is played.
            showToast(jb.getString("msg"), Color.GREEN);
            recipeEdit.setText("");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 处理员工工号扫描的返回结果
   */
  private void handler2(String result) {
    // Same handling of an empty result as in handler1.
    if ("".equals(result)) {
      Toast.makeText(getApplicationContext(), LoginActivity.MSG_SERVER_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
      playsong(false);
      vibrate();
      return;
    }
    try {
      JSONObject jb = new JSONObject(result);
      // The server's errorMsg text is shown as it is, and no rs is read.
      if (jb.has("errorMsg")) {
        recipeEdit.setText("");
        Toast.makeText(getApplicationContext(), jb.getString("errorMsg"), Toast.LENGTH_LONG).show();
        vibrate();
        return;
      }
      if (jb.getString("rs").equals("0")) {
        showToast("该用户没有配药权限!!", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      } else if (jb.getString("rs").equals("1")) {
        // Showing the switch button marks that an employee is now set in switch mode.
        if (isSwitchYG) {
          switchYg.setVisibility(View.VISIBLE);
        }
        // 震动关-开-关-开
        vibrator.vibrate(new long[] { 100, 200, 100, 200 }, -1);
        employeeText.setText(jb.getString("en"));
        // The pharmacy fields are filled only when binding is shown. If no warehouseId is
        // returned, the worker is warned but the employee is still accepted below.
        if ("Y".equals(LoginActivity.mobileConfig.SHOW_WAREHOSE_BINDING)) {
          if (jb.has("warehouseId")) {
            pharmacy_name.setText(jb.getString("warehouseName"));
            pharmacy_code.setText(jb.getString("warehouseCode"));
          } else {
            showToast("请先绑定调剂药房!", Color.RED);
          }
        }
        // Setting a non-zero id here is what lets later "K" and long scans be posted as
        // prescriptions.
        employeeId = jb.getInt("ei");
        // An optional label from the server replaces the input hint.
        if (jb.has("label")) {
          String label = jb.getString("label");
          recipeEdit.setHint(label);
        }
        recipeEdit.setText("");
      } else if (jb.getString("rs").equals("-1")) {
        showToast("服务器异常!", Color.RED);
        playsong(false);
        recipeEdit.setText("");
      }
    } catch (Exception e) {
      // A reply that is not valid JSON, or lacks rs, en or ei, is only printed; the state set
      // before the failing read stays as it is.
      e.printStackTrace();
    }
  }

  /**
   * These lifecycle overrides only call the base class and add no behaviour.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
