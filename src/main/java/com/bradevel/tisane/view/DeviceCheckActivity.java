/*
 * Runs an on-screen device inspection: an employee scans or types a device code, load_device
 * fetches that device's state, and the form then shows pass/fail choices for the run, hygiene and
 * sterilize checks plus up to three photo slots. state is the shared model: refresh_state copies
 * it into the radios and header, and the radio listeners write back into it. photos holds the
 * captured bitmaps that refresh_images lays out, view shows full screen and save turns into JPEG
 * uploads on a background thread. After a successful save, state is cleared, which hides the form
 * until the next device is loaded.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DeviceCheckActivity extends BaseActivity {

    /**
     * Form container, visible only while a device state is loaded.
     */
    private View panel;

    private TextView text_device;
    private TextView text_user;

    private ImageView image1;
    private ImageView image2;
    private ImageView image3;

    private View image_buttons;
    private TextView btn_add_image;
    private TextView btn_select_image;

    private View del_image1;
    private View del_image2;
    private View del_image3;

    private RadioButton radio_run_pass;
    private RadioButton radio_run_fail;
    private RadioButton radio_hygiene_pass;
    private RadioButton radio_hygiene_fail;
    private RadioButton radio_sterilize_pass;
    private RadioButton radio_sterilize_fail;

    private EditText input_code;

    /**
     * Null means no device is loaded; refresh_state hides the panel in that case.
     */
    private DeviceState state;
    private List<CheckPhoto> photos = new ArrayList<>();

    private ImageView image_view;
    private View image_view_wrap;
    /**
     * Photo shown in the full-screen viewer; non-null means the viewer is open, which changes what
     * back does.
     */
    private CheckPhoto current;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_device_check);

        // 内容区
        this.panel = findViewById(R.id.panel);

        findViewById(R.id.bnt_back).setOnClickListener(e -> onBackPressed());

        // 设备信息
        this.text_device = findViewById(R.id.text_device);
        this.text_user = findViewById(R.id.text_user);

        // 图片
        this.image1 = findViewById(R.id.image1);
        this.image2 = findViewById(R.id.image2);
        this.image3 = findViewById(R.id.image3);
        this.image1.setOnClickListener(e -> view(0));
        this.image2.setOnClickListener(e -> view(1));
        this.image3.setOnClickListener(e -> view(2));
        this.image_buttons = findViewById(R.id.image_buttons);
        this.btn_add_image = findViewById(R.id.btn_add_image);
        this.btn_add_image.setOnClickListener(e -> take_photo(1));
        this.btn_select_image = findViewById(R.id.btn_select_image);
        this.btn_select_image.setOnClickListener(e -> take_photo(2));
        this.del_image1 = findViewById(R.id.del_image1);
        this.del_image2 = findViewById(R.id.del_image2);
        this.del_image3 = findViewById(R.id.del_image3);
        // Removing an index shifts later photos left: with [A,B,C], deleting the first slot leaves
        // [A,C]. The slots are redrawn before the bitmap is recycled, so no image view still shows
        // it.
        this.del_image1.setOnClickListener(e -> {
            CheckPhoto photo = this.photos.get(0);
            this.photos.remove(0);
            this.refresh_images();
            photo.bitmap.recycle();
        });
        this.del_image2.setOnClickListener(e -> {
            CheckPhoto photo = this.photos.get(1);
            this.photos.remove(1);
            this.refresh_images();
            photo.bitmap.recycle();
        });
        this.del_image3.setOnClickListener(e -> {
            CheckPhoto photo = this.photos.get(2);
            this.photos.remove(2);
            this.refresh_images();
            photo.bitmap.recycle();
        });

        // 状态选择
        this.radio_run_pass = findViewById(R.id.radio_run_pass);
        this.radio_run_fail = findViewById(R.id.radio_run_fail);
        this.radio_hygiene_pass = findViewById(R.id.radio_hygiene_pass);
        this.radio_hygiene_fail = findViewById(R.id.radio_hygiene_fail);
        this.radio_sterilize_pass = findViewById(R.id.radio_sterilize_pass);
        this.radio_sterilize_fail = findViewById(R.id.radio_sterilize_fail);

        // Each pass/fail listener acts only on the button becoming checked and writes 1 for pass
        // or 0 for fail. refresh_state calls setChecked again, but with the same values, so the
        // re-entry settles after one round.
        this.radio_run_pass.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.runState = 1;
                this.refresh_state();
            }
        });

        this.radio_run_fail.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.runState = 0;
                this.refresh_state();
            }
        });

        this.radio_hygiene_pass.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.hygieneState = 1;
                this.refresh_state();
            }
        });

        this.radio_hygiene_fail.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.hygieneState = 0;
                this.refresh_state();
            }
        });

        this.radio_sterilize_pass.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.sterilizeState = 1;
                this.refresh_state();
            }
        });

        this.radio_sterilize_fail.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                this.state.sterilizeState = 0;
                this.refresh_state();
            }
        });

        // With state still null here, this hides the form and fills only the employee name.
        this.refresh_state();
        this.refresh_images();

        findViewById(R.id.btn_save).setOnClickListener(e -> save());

        // 输入编码
        this.input_code = findViewById(R.id.input_code);
        preventKeyboard(this.input_code);
        // Enter is consumed for both key-down and key-up so the field does not handle it, but the
        // lookup runs only on ACTION_UP, so one press loads once.
        this.input_code.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    load_device();
                }
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_scan).setOnClickListener(e -> CodeScanner.scan(this, code -> {
            if (StringUtils.isNotBlank(code)) {
                this.input_code.setText(code);
                this.load_device();
            }
        }));

        // 照片查看
        this.image_view = findViewById(R.id.image_view);
        this.image_view_wrap = findViewById(R.id.image_view_wrap);
        this.image_view_wrap.setOnClickListener(e -> onBackPressed());
    }

    /**
     * Taps on empty slots are ignored because seq must be below the current photo count.
     */
    private void view(int seq) {
        if (this.photos.size() > seq) {
            this.current = this.photos.get(seq);
            this.image_view_wrap.setVisibility(View.VISIBLE);
            this.image_view.setImageBitmap(this.current.bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the photo viewer. Only when no photo is open does it leave
        // the screen and recycle every captured bitmap.
        if (this.current != null) {
            this.current = null;
            this.image_view_wrap.setVisibility(View.GONE);
            this.image_view.setImageBitmap(null);
        } else {
            finish();
            if (this.photos != null) {
                for (CheckPhoto photo : this.photos) {
                    photo.bitmap.recycle();
                }
            }
        }
    }

    /**
     * Type 1 takes a new photo with the camera and any other type picks an existing image. Both
     * append the result and redraw the slots.
     */
    private void take_photo(int type) {
        if (type == 1) {
            CameraUtil.take(this, image -> {
                CheckPhoto photo = new CheckPhoto();
                photo.bitmap = image;
                this.photos.add(photo);
                this.refresh_images();
            });
        } else {
            CameraUtil.select(this, image -> {
                CheckPhoto photo = new CheckPhoto();
                photo.bitmap = image;
                this.photos.add(photo);
                this.refresh_images();
            });
        }
    }

    /**
     * Slots fill in list order. Once a third photo exists, the add/select buttons become
     * INVISIBLE, which keeps their layout space but stops further adds from them.
     */
    private void refresh_images() {
        if (this.photos.size() > 0) {
            this.image1.setImageBitmap(this.photos.get(0).bitmap);
            this.del_image1.setVisibility(View.VISIBLE);
            adjust_image(this.image1);
        } else {
            this.image1.setImageBitmap(null);
            this.del_image1.setVisibility(View.GONE);
        }
        if (this.photos.size() > 1) {
            this.image2.setImageBitmap(this.photos.get(1).bitmap);
            this.del_image2.setVisibility(View.VISIBLE);
            adjust_image(this.image2);
        } else {
            this.image2.setImageBitmap(null);
            this.del_image2.setVisibility(View.GONE);
        }
        if (this.photos.size() > 2) {
            this.image3.setImageBitmap(this.photos.get(2).bitmap);
            this.del_image3.setVisibility(View.VISIBLE);
            adjust_image(this.image3);
            this.image_buttons.setVisibility(View.INVISIBLE);
        } else {
            this.image3.setImageBitmap(null);
            this.del_image3.setVisibility(View.GONE);
            this.image_buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached target height in pixels. It stays 0 until a slot has been laid out with a non-zero
     * width.
     */
    private int image_width = 0;

    /**
     * The target is derived once from the first measured slot: a width of 200 gives 200*12/10 =
     * 240, and the height is then set to 240. If the width is still 0, nothing changes and the
     * next call tries again.
     */
    private void adjust_image(ImageView image) {
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        if (this.image_width == 0) {
            this.image_width = image.getWidth() * 12 / 10;
        }
        if (this.image_width != 0 && lp.width != this.image_width) {
            lp.height = this.image_width;
            image.setLayoutParams(lp);
        }
    }

    private void refresh_state() {
        if (this.state == null) {
            this.panel.setVisibility(View.GONE);
            this.text_device.setText("");
            this.text_user.setText(SessionModel.getInstant().employee.getEmployeeName());
        } else {
            this.panel.setVisibility(View.VISIBLE);
            // Any value other than 1 shows as fail, so only 1 counts as pass.
            this.text_device.setText(this.state.deviceName + ' ' + this.state.deviceCode);
            this.text_user.setText(SessionModel.getInstant().employee.getEmployeeName());
            this.radio_run_pass.setChecked(this.state.runState == 1);
            this.radio_run_fail.setChecked(this.state.runState != 1);
            this.radio_hygiene_pass.setChecked(this.state.hygieneState == 1);
            this.radio_hygiene_fail.setChecked(this.state.hygieneState != 1);
            this.radio_sterilize_pass.setChecked(this.state.sterilizeState == 1);
            this.radio_sterilize_fail.setChecked(this.state.sterilizeState != 1);
        }
    }

    private void save() {
        // A tap while a progress dialog is already visible is ignored, so a save in progress
        // cannot be submitted again.
        if (TcmApplication.is_progress_visible()) {
            return;
        }
        if (this.state == null) {
            return;
        }
        // Bitmaps are compressed to bytes here on the calling thread before the worker starts, all
        // under the same file name.
        final List<ImageUploader.ByteImageFile> files = new ArrayList<>();
        for (CheckPhoto photo : this.photos) {
            files.add(new ImageUploader.ByteImageFile("temp.jpg", CameraUtil.toByteArray(photo.bitmap).toByteArray()));
        }
        progress("正在保存...");
        // The upload blocks, so it runs off the main thread. Its result is handed back through
        // HandlerExecutor so the progress dialog and views are updated from there.
        new Thread(() -> {
            ImageUploader.UploadResult result = ImageUploader.upload_file(files, 218,
                    new ParamMap()
                            .attr("id", this.state.deviceId)
                            .attr("runState", this.state.runState)
                            .attr("hygieneState", this.state.hygieneState)
                            .attr("sterilizeState", this.state.sterilizeState)
                            .attr("userId", SessionModel.getInstant().employee.getEmployeeId()));
            HandlerExecutor.call(() -> {
                progress_hide();
                if (result.error != null) {
                    showError(result.error);
                } else {
                    // Clearing state hides the form, ready for the next device code.
                    this.state = null;
                    this.refresh_state();
                    showSuccess("操作成功");
                }
            });
        }).start();
    }

    private void load_device() {
        // The code is trimmed, and a blank code makes no request. The field is emptied before the
        // request so that the next scan or typed code starts from an empty input.
        String code = this.input_code.getText() == null ? "" : this.input_code.getText().toString().trim();
        if (StringUtils.isBlank(code)) {
            return;
        }
        this.input_code.setText("");
        progress("正在查询...");
        get(Constant.URL + "219&deviceCode=" + code, new HttpCallback() {
            @Override
            public void success(String result) {
                Log.d("tglog", result);
                // state stays null when the response is blank, carries an error message or lacks
                // "data", so a failed lookup hides the form rather than keeping the previous
                // device.
                DeviceState state = null;
                if (StringUtils.isNotBlank(result)) {
                    JSONObject json = JSON.parseObject(result);
                    if (!hasErrorMsg(json)) {
                        if (json.containsKey("data")) {
                            state = json.getJSONObject("data").toJavaObject(DeviceState.class);
                            // A successful lookup opens the camera straight away for the first
                            // photo.
                            take_photo(1);
                        }
                    }
                }
                DeviceCheckActivity.this.state = state;
                // Photos from the previous device are recycled and replaced by an empty list
                // whether or not the lookup succeeded.
                if (DeviceCheckActivity.this.photos != null) {
                    for (CheckPhoto photo : DeviceCheckActivity.this.photos) {
                        photo.bitmap.recycle();
                    }
                }
                photos = new ArrayList<>();
                DeviceCheckActivity.this.refresh_state();
                DeviceCheckActivity.this.refresh_images();
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * Model read from the lookup's "data" object and sent back on save. The three check fields
     * start at 1 (pass), so a field missing from the JSON shows as pass.
     */
    public static class DeviceState {
        public int deviceId;
        public String deviceName;
        public String deviceCode;
        public int runState = 1;
        public int hygieneState = 1;
        public int sterilizeState = 1;
        public String remark;
    }
}
