/*
 * Records the start (state 27) or end (state 28) of condensing for one recipe code, optionally
 * with up to three photos. The caller supplies the extras state, volume, isVulume, takephoto and
 * recipeNum. The confirm button checks for a recipe code, the volumes and, if required, the
 * photos. It then posts to Constant.URL plus the type, and handler interprets the SF result. On
 * success each photo is stamped with the server's operateTime and queued through
 * RecipeTempFileManager, and a group print may follow. The photos list is shared by the three
 * thumbnail slots, their delete buttons, the full-screen viewer (current) and savePhoto.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CondenseActivity extends BaseActivity {
    /**
     * Taken from the "state" extra. It selects start or end mode, is appended to the post URL, and
     * is stored on every queued photo.
     */
    int type;
    /**
     * The before-condensing volume passed in for end mode; the after-volume must be smaller than
     * this value parsed as an integer.
     */
    String volume;
    private TextView recipeInfo;
    private LinearLayout mlAfterLayout;
    private EditText recipeEdit;
    private EditText mlBeforeEdit;
    private EditText mlAfterEdit;
    private boolean takephoto;
    /**
     * Order matches the thumbnail slots: index 0 is image1, 1 is image2, 2 is image3.
     */
    private List<CheckPhoto> photos = new ArrayList<>();
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    /**
     * Cached thumbnail height; 0 means it has not been measured yet.
     */
    private int image_height = 0;
    private TextView btn_add_image;
    private TextView btn_select_image;
    private View image_buttons;
    private View del_image1;
    private View del_image2;
    private View del_image3;
    private ImageView image_view;
    private View image_view_wrap;
    /**
     * The photo currently open in the full-screen viewer; non-null means back closes the viewer
     * instead of the screen.
     */
    private CheckPhoto current;
    private static SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
    private String isVulume;//为Y时校验浓缩体积
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_condense);
        // Must run before the lines below, because they write to recipeEdit and the volume fields
        // that it binds.
        initialView();
            Intent intent = getIntent();
            type = intent.getIntExtra("state", 0);
            volume =  intent.getStringExtra("volume");
            isVulume = intent.getStringExtra("isVulume");
            takephoto = intent.getBooleanExtra("takephoto", false);
        String code = intent.getStringExtra("recipeNum");
        // A missing code becomes an empty string, which the confirm check then rejects with the
        // scan prompt.
        recipeEdit.setText(code == null ? "" : code.trim());
        recipeEdit.setEnabled(false);

        if (type == 27) { // 开始浓缩
            // INVISIBLE hides the after-volume input but keeps its space in the layout.
            mlAfterLayout.setVisibility(View.INVISIBLE);
            this.setTitle("开始浓缩");
            recipeInfo.setText("开始浓缩");
            mlBeforeEdit.requestFocus();
        }
        if (type == 28) { //结束浓缩
            // End mode shows the passed-in before-volume read-only and moves focus to the
            // after-volume field.
            mlBeforeEdit.setText(volume+"");
            mlBeforeEdit.setEnabled(false);
            this.setTitle("结束浓缩");
            recipeInfo.setText("结束浓缩");
            mlAfterEdit.requestFocus();
        }
        /**
         * 拍照控件是否显示
         */
        if(takephoto) {
            findViewById(R.id.take_photo_wrap).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.take_photo_wrap).setVisibility(View.GONE);
        }

        /**
         * 浓缩操作
         */
        findViewById(R.id.confirm).setOnClickListener(x -> {

            // When photos are required, at least one must be present before any other check runs.
            if(takephoto) {
                if(photos.size() == 0) {
                    showError("请拍照", true);
                    return;
                }
            }
            // Empty or non-numeric input leaves the value at 0. For example, "abc" parses to 0 and
            // is then rejected by the greater-than-zero checks when isVulume is "Y".
            int mlBefore = 0;
            int mlAfter = 0;
            try {
                mlBefore = Integer.parseInt(mlBeforeEdit.getText().toString());
            }catch(Exception e) {
            }
            try {
                mlAfter = Integer.parseInt(mlAfterEdit.getText().toString());
            }catch(Exception e) {
            }
            if (recipeEdit.getText() == null || recipeEdit.getText().toString().equals("")) {
                Toast.makeText(this, "请扫描处方号！", Toast.LENGTH_LONG).show();
                return;
            } if(type==27&&mlBefore<=0&&isVulume.equals("Y")){
                Toast.makeText(this, "请输入浓缩前体积，体积必须大于0！", Toast.LENGTH_LONG).show();
                return;
            }
            if(type == 28) {
                if(isVulume.equals("Y")) {
                    if (mlAfter <= 0) {
                        Toast.makeText(this, "请输入浓缩后体积，体积必须大于0！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Compares against the volume extra, not the disabled field. For example, with
                    // volume "500", an after-volume of 500 is rejected and 350 is accepted.
                    if (mlAfter >= Integer.parseInt(volume)) {
                        Toast.makeText(this, "浓缩后体积应小于浓缩前体积！", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
                ParamMap paramMap = new ParamMap();
                // Start mode always sends the before-volume; end mode sends the after-volume only
                // when it is positive, otherwise no volume key is sent.
                if (type == 27)
                    paramMap.put("volume", mlBefore + "");
                if (type == 28&&mlAfter>0)
                    paramMap.put("volume", mlAfter + "");
                // Newlines are stripped from the code before sending.
                paramMap.put("rc", recipeEdit.getText().toString().trim().replace("\n",""));
                paramMap.put("EI", SessionModel.getInstant().employee.getEmployeeId());
                progress("请稍后...");
                // The endpoint number is the type itself, so start mode posts to Constant.URL
                // followed by 27.
                post(Constant.URL + type,
                        paramMap.toJSONString(),
                        new HttpCallback() {
                            @Override
                            public void success(String response) {
                                handler(response);
                            }

                            @Override
                            public void returned() {
                                progress_hide();
                            }
                        }
                );
        });
        /**
         * 本次浓缩拍照
         */
        image1 = findViewById(R.id.image1);
        // Tapping a thumbnail opens its photo full-screen; view ignores slots that have no photo
        // yet.
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        image1.setOnClickListener(x-> view(0));
        image2.setOnClickListener(x-> view(1));
        image3.setOnClickListener(x-> view(2));
        image_buttons = findViewById(R.id.image_buttons);
        btn_add_image = findViewById(R.id.btn_add_image);
        // Method 1 takes a new picture with the camera; any other value picks an existing image.
        btn_add_image.setOnClickListener(x-> {
            take_photo(1);
        });
        btn_select_image = findViewById(R.id.btn_select_image);
        btn_select_image.setOnClickListener(x-> {
            take_photo(2);
        });
        del_image1 = findViewById(R.id.del_image1);
        del_image2 = findViewById(R.id.del_image2);
        del_image3 = findViewById(R.id.del_image3);
        // The photo is removed from the list and the slots are redrawn before the bitmap is
        // recycled, so no ImageView still shows it when it is freed. Later photos shift down one
        // slot. Each delete button is visible only while its slot holds a photo, so the get is
        // within range.
        del_image1.setOnClickListener(x-> {
            CheckPhoto p = photos.get(0);
            photos.remove(0);
            refresh_images();
            p.bitmap.recycle();
        });
        del_image2.setOnClickListener(x-> {
            CheckPhoto p = photos.get(1);
            photos.remove(1);
            refresh_images();
            p.bitmap.recycle();
        });
        del_image3.setOnClickListener(x-> {
            CheckPhoto p = photos.get(2);
            photos.remove(2);
            refresh_images();
            p.bitmap.recycle();
        });
        image_view = findViewById(R.id.image_view);
        image_view_wrap = findViewById(R.id.image_view_wrap);
        // Tapping the full-screen overlay closes it, the same as pressing back.
        image_view_wrap.setOnClickListener(x-> {
            onBackPressed();
        });
        // The initial draw empties all three slots and shows the add and select buttons.
        refresh_images();
    }

    @Override
    public void onBackPressed() {
        // While a photo is open, back only closes the viewer and clears its bitmap.
        if (current != null) {
            current = null;
            image_view_wrap.setVisibility(View.GONE);
            image_view.setImageBitmap(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads SF from the server reply. "-1" shows a retry message and keeps the screen. "0" reports
     * an unknown recipe and closes the screen. "1" queues the photos and closes. "e" just closes.
     * Calling finish does not end this method, so the group print below is attempted for every
     * reply that passes the error check.
     */
    final void handler(String rs) {
        JSONObject json = JSON.parseObject(rs);
        if(hasErrorMsg(json, true)) {
            return;
        }
        if ("-1".equals(json.getString("SF"))) {
            showError("网络异常，请重新保存!");
        } else if ("0".equals(json.getString("SF"))) {
            showError("该处方号不在我们的系统中!");
            finish();
        } else if ("1".equals(json.getString("SF"))) {
            showSuccess("保存成功!");
            if(takephoto) {
                // The loop index goes into each filename, so photos saved in the same millisecond
                // still get distinct names.
                for (int i = 0; i < photos.size(); i++) {
                    CheckPhoto p = photos.get(i);
                    // The server's sid becomes the scan id linked to each queued photo, and
                    // operateTime becomes the timestamp drawn on it.
                    savePhoto(json.getInteger("sid"), recipeEdit.getText().toString(), p, i, json.getLong("operateTime"));
                }
            }
            finish();
        } else if ("e".equals(json.getString("SF"))) {
            finish();
        }
        // Print failures are only logged, so they never affect the saved result or the navigation
        // already triggered.
        try {
            String groupPrint = json.getString("groupPrint");
            if (groupPrint != null && groupPrint.length() > 0) {
                PrintJob.workflowPrint(getMessageUtil(), recipeEdit.getText().toString().trim().replace("\n", ""), groupPrint);
            }
        }
        catch (Exception e) {
            Log.e("流程打印出错", e.getMessage(), e);
        }
    }

    private void initialView() {
        recipeEdit = findViewById(R.id.recipeEdit);
        recipeInfo = findViewById(R.id.recipeInfo);
        mlBeforeEdit= findViewById(R.id.mlBeforeEdit);
        mlAfterEdit = findViewById(R.id.mlAfterEdit);
        mlAfterLayout = findViewById(R.id.mlAfterLayout);
    }

    /**
     * Each slot shows a photo only if the list is long enough, and its delete button follows the
     * same rule. Filling the third slot hides the add and select buttons, which caps the list at
     * three photos.
     */
    private void refresh_images() {
        if(photos.size() > 0) {
            image1.setImageBitmap(photos.get(0).bitmap);
            del_image1.setVisibility(View.VISIBLE);
            adjust_image(image1);
        } else {
            image1.setImageBitmap(null);
            del_image1.setVisibility(View.GONE);
        }
        if(photos.size() > 1) {
            image2.setImageBitmap(photos.get(1).bitmap);
            del_image2.setVisibility(View.VISIBLE);
            adjust_image(image2);
        } else {
            image2.setImageBitmap(null);
            del_image2.setVisibility(View.GONE);
        }
        if(photos.size() > 2) {
            image3.setImageBitmap(photos.get(2).bitmap);
            del_image3.setVisibility(View.VISIBLE);
            adjust_image(image3);
            image_buttons.setVisibility(View.GONE);
        } else {
            image3.setImageBitmap(null);
            del_image3.setVisibility(View.GONE);
            image_buttons.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sets the thumbnail height to half its width (width * 9 / 18); for example, a width of 300
     * gives 150. The value is computed once and reused for every slot.
     */
    private void adjust_image(ImageView image) {
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        if (image_height == 0) {
            image_height = image.getWidth() * 9 / 18;
        }
        if (image_height == 0) {
            // A width of 0 means the view has not been laid out yet, so the method retries every
            // 100 ms until a width is known.
            HandlerExecutor.postDelayed(() -> adjust_image(image), 100);
            return;
        }
        // Skips setLayoutParams when the height is already right, avoiding an extra layout pass.
        if (layoutParams.height == image_height) {
            return;
        }
        layoutParams.height = image_height;
        image.setLayoutParams(layoutParams);
    }

    private void take_photo(int method) {
        if (method == 1) {
            // Both capture paths append the returned bitmap to the end of the list and redraw the
            // slots.
            CameraUtil.take(this, bitmap -> {
                CheckPhoto p = new CheckPhoto();
                p.bitmap = bitmap;
                photos.add(p);
                refresh_images();
            });
        } else {
            CameraUtil.select(this, bitmap -> {
                CheckPhoto p = new CheckPhoto();
                p.bitmap = bitmap;
                photos.add(p);
                refresh_images();
            });
        }
    }

    private void view(int index) {
        // An index beyond the current photos is ignored, so tapping an empty slot does nothing.
        if (this.photos.size() > index) {
            current = photos.get(index);
            image_view_wrap.setVisibility(View.VISIBLE);
            image_view.setImageBitmap(this.current.bitmap);
        }
    }

    /**
     * Builds a pending upload record for one photo and hands it to RecipeTempFileManager. The
     * record holds the base URL with endpoint 6 and an OSS flag from the employee's
     * PDAIMG_UPLOAD_OSS setting ("Y" means true). It starts with an error count of 0 and the
     * status "not uploaded". The filename is the current millisecond time plus the photo index,
     * for example 1700000000000_2.jpg.
     */
    private void savePhoto(int itemId, String code, CheckPhoto p, int i, Long time) {
        RecipeTempFile f = new RecipeTempFile();
        f.setUrl_base(Constant.URL);
        f.setUrl(6);
        f.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));
        f.setDate_lastupload(df.format(new Date()));
        f.setDate_create(System.currentTimeMillis());
        f.setError(0);
        f.setFilename(System.currentTimeMillis() + "_" + i + ".jpg");
        f.setRecipe_scan_id(itemId);
        f.setType(this.type);
        f.setStatus("未上传");
        f.setRecipe_code(code);
        Bitmap bitmap = p.bitmap;

        // The stamp uses the server's operateTime; when it is absent, null is passed to
        // addTimestamp.
        bitmap = CameraUtil.addTimestamp(bitmap, time == null ? null : new Date(time));
        // The stamped bitmap is converted to bytes and stored inside the record itself.
        f.setDatas(CameraUtil.toByteArray(bitmap).toByteArray());
        RecipeTempFileManager.add(f);
    }
}
