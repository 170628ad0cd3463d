/*
 * Settings screen that opens print settings and an HTTP error log, logs out, exits the app and,
 * when LoginActivity.needPassword() is true, changes the password in an overlay panel. The panel's
 * three fields pass focus along on ENTER. ENTER on the last field, or the save button, runs
 * savePassword, which checks the input, posts the change and on success replaces the panel with
 * quitDialog. Logout and exit both close the ProcessMessageService web socket first. Back presses,
 * logout and exit go ahead only when the static checker's valid() returns true.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.BlockOnClickListener;
import com.bradevel.tisane.util.BlockRunnable;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.DelayChecker;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemActivity extends BaseActivity {

    private Button printSetBtn;

    private View changepsdDialog;

    private Button outBtn;

    private Button zxBtn;

    private TextView versionText;

    private EditText password0;

    private EditText password1;

    private EditText password2;

    /**
     * Id of the password field that last got an ENTER key-down. A field's ENTER key-up moves focus
     * only when this matches its own id, so an up whose down went to another field does nothing.
     */
    private int curent_id;

    private View quitDialog;//退出确认对话框


    @Override
    public void onBackPressed() {
        // Back is ignored when checker.valid() is false. Otherwise an open password panel is
        // closed first, and only a later back finishes the activity.
        if(!checker.valid())return;
        if(changepsdDialog.getVisibility()==View.VISIBLE){
            changepsdDialog.setVisibility(View.GONE);
            hideKeyboard();
            return;
        }
        this.finish();
    }


    /**
     * Static, so one checker is shared by every SystemActivity instance and by the back, logout
     * and exit handlers.
     */
    private static DelayChecker checker=new DelayChecker();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.sysmessage);

        printSetBtn=findViewById(R.id.printSetBtn);
        outBtn=findViewById(R.id.outBtn);
        zxBtn=findViewById(R.id.zxBtn);
        versionText=findViewById(R.id.versionText);

        printSetBtn.setOnClickListener(printSetListener);
        outBtn.setOnClickListener(outListener);
        zxBtn.setOnClickListener(zxListener);
        versionText.setText(TcmApplication.getVersion());

        changepsdDialog=findViewById(R.id.changepsdDialog);
        // Tapping the panel's backdrop also hides the keyboard.
        changepsdDialog.setOnClickListener(new View.OnClickListener() {  //屏蔽遮罩界面点击事件
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        password0=findViewById(R.id.password0);
        password1=findViewById(R.id.password1);
        password2=findViewById(R.id.password2);

        // ENTER moves focus to password1. Returning true consumes both the down and the up event,
        // so the field never handles ENTER itself.
        password0.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if(event.getAction()== KeyEvent.ACTION_DOWN)
                        curent_id=v.getId();
                    if(event.getAction()== KeyEvent.ACTION_UP){
                        if(curent_id!=v.getId())return true;
                        password1.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        // Same pattern as password0, but it moves on to password2.
        password1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if(event.getAction()== KeyEvent.ACTION_DOWN)
                        curent_id=v.getId();
                    if(event.getAction()== KeyEvent.ACTION_UP){
                        if(curent_id!=v.getId())return true;
                        password2.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        // There is no curent_id check here, so every ENTER key-up on the last field runs
        // savePassword.
        password2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if(event.getAction()== KeyEvent.ACTION_UP){
                        savePassword.run();
                    }
                    return true;
                }
                return false;
            }
        });

        // The change-password button stays hidden and has no handler unless
        // LoginActivity.needPassword() is true.
        if(LoginActivity.needPassword()){
            Button changepsdBtn=findViewById(R.id.changepsdBtn);
            changepsdBtn.setVisibility(View.VISIBLE);
            changepsdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changepsdDialog.setVisibility(View.VISIBLE);
                    // The fields are cleared each time the panel opens, so earlier input is never
                    // resubmitted.
                    clearChangesd();
                    password0.requestFocus();
                }
            });
        }
        // The save button and ENTER on password2 share the one savePassword runnable.
        findViewById(R.id.savePassword).setOnClickListener(new BlockOnClickListener() {
            @Override
            public void handle(View v) {
                savePassword.run();

            }
        } );

        findViewById(R.id.closeDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changepsdDialog.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        quitDialog=findViewById(R.id.quitDialog);
        // Clicking the dialog shown after a successful change logs out, closing the web socket
        // first just as the logout button does.
        quitDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProcessMessageService.instance().closeWebSocket();
                logout();
            }
        });

        findViewById(R.id.http_error_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SystemActivity.this, HttpErrorLogActivity.class);
                startActivity(intent);
                // Finishing here removes this screen, so backing out of the error log does not
                // return to it.
                finish();
            }
        });

        //设置键盘自适应，不遮挡下方面板
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }



    private void clearChangesd(){
        password0.setText("");
        password1.setText("");
        password2.setText("");
    }

    /**
     * Checks run in order and stop at the first failure. An empty field gets focus, and a new
     * password equal to the old one, or two different new passwords, show an error. For example,
     * old "a", new "b" and repeat "c" pass the first four checks and stop at the mismatch.
     */
    private Runnable savePassword =new BlockRunnable(){
        public void handle(){
            String old=password0.getText().toString();
            String p1=password1.getText().toString();
            String p2=password2.getText().toString();
            if(old.length()==0){
                password0.requestFocus();
                return;
            }
            if(p1.length()==0){
                password1.requestFocus();
                return;
            }
            if(p1.equals(old)){
                showError("新密码和原密码相同", false);
                return;
            }
            if(p2.length()==0){
                password2.requestFocus();
                return;

            }

            if(!p1.equals(p2)){
                showError("新密码两次输入不一致", false);
                return;

            }
            // The progress indicator shown here is hidden in the callback's returned().
            progress("请稍后...");
            // The body is the JSON of a map holding the new password, the old password and the
            // session employee's id under EI.
            post(Constant.URL+1002,
                    JSON.toJSONString(new ParamMap().attr("password",p1).attr("oldPassword",old)
                            .attr("EI", SessionModel.getInstant().employee.getEmployeeId())),new HttpCallback(){

                        @Override
                        public void success(String result){
                            // A null result is treated as a failure and leaves the panel open.
                            if(result==null){
                                showError("操作失败，请重试");
                                return;
                            }

                            try {
                                JSONObject json=new JSONObject(result);

                                // A reply with errorMsg shows that text as it is and keeps the
                                // panel open for another try.
                                if(json.has("errorMsg")){
                                    showError(json.getString("errorMsg") );
                                    return;
                                }

                                // Success closes the panel and shows quitDialog, whose click logs
                                // the user out.
                                changepsdDialog.setVisibility(View.GONE);
                                hideKeyboard();

                                playsong(true);
                                quitDialog.setVisibility(View.VISIBLE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showError("操作失败，请重试");
                            }

                        }
                        public void returned() {
                            progress_hide();
                        }

                    });
        }
    };
    /**
     * Opens print settings on top of this screen, which stays in the back stack.
     */
    View.OnClickListener printSetListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
            intent.setClass(SystemActivity.this,PrintSetActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener zxListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Closes the web socket, then replaces the task with the login screen.
            if(!checker.valid())return;
            ProcessMessageService.instance().closeWebSocket();
            logout();
        }
    };
    View.OnClickListener outListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Closes the web socket before asking TcmApplication to exit.
            if(!checker.valid())return;

            ProcessMessageService.instance().closeWebSocket();
            TcmApplication.getInstance().exit();//退出程序
        }
    };

    private void logout(){
        Intent intent = new Intent();
        // NEW_TASK together with CLEAR_TASK drops every activity in the task. LoginActivity
        // becomes the only one, and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(SystemActivity.this, LoginActivity.class);
        startActivity(intent);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
