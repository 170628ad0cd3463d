/*
 * Lets an employee record a yield figure and attach up to three photos for the recipe code passed
 * in the intent extra "recipeNum". The camera opens as soon as the screen is built, and each
 * captured or picked bitmap is added to the shared photos list, which refresh_images mirrors into
 * three thumbnail slots. save checks the employee's required-field flags, posts the employee id,
 * recipe code and weight to the server, and on a reply carrying "sid" queues each photo as a
 * RecipeTempFile through RecipeTempFileManager. The photos list owns the bitmaps, and they are
 * recycled when a photo is deleted or the screen closes.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GatherActivity extends BaseActivity {

    private String rc;
    private ImageView image1, image2, image3;
    private View image_buttons;
    private View del_image1, del_image2, del_image3;
    private TextView btn_add_image, btn_select_image;
    private ImageView image_view;
    private View image_view_wrap;
    /**
     * Captured photos in display order; index 0 to 2 map to image1 to image3, and the add buttons
     * are hidden once it holds three.
     */
    private List<CheckPhoto> photos = new ArrayList<>();
    private EditText countEdit;
    /**
     * Shared by every instance; produces the "last upload" text stored with each queued photo.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gather);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        countEdit = findViewById(R.id.creamcount);
        NumberTextEnhance.enhance(countEdit).setDigits(0, null, BigDecimal.ZERO)
                .setKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter is consumed on both key-down and key-up so the field does not act
                        // on it, but save runs only once, on key-up.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                save();
                            }
                            return true;
                        }
                        return false;
                    }
                });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        rc = getIntent().getStringExtra("recipeNum");

        ((TextView) findViewById(R.id.rc_label)).setText(rc);

        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        image1.setOnClickListener((v) -> view(0));
        image2.setOnClickListener((v) -> view(1));
        image3.setOnClickListener((v) -> view(2));
        image_buttons = findViewById(R.id.image_buttons);
        btn_add_image = findViewById(R.id.btn_add_image);
        btn_add_image.setOnClickListener(v -> take_photo(1));
        btn_select_image = findViewById(R.id.btn_select_image);
        btn_select_image.setOnClickListener(v -> take_photo(2));
        del_image1 = findViewById(R.id.del_image1);
        del_image2 = findViewById(R.id.del_image2);
        del_image3 = findViewById(R.id.del_image3);
        // The slot is refreshed before the bitmap is recycled so no thumbnail still shows it;
        // removing index 0 shifts the remaining photos left by one slot.
        del_image1.setOnClickListener(v -> {
            CheckPhoto ps = photos.get(0);
            photos.remove(0);
            refresh_images();
            ps.bitmap.recycle();
        });
        del_image2.setOnClickListener(v -> {
            CheckPhoto ps = photos.get(1);
            photos.remove(1);
            refresh_images();
            ps.bitmap.recycle();
        });
        del_image3.setOnClickListener(v -> {
            CheckPhoto ps = photos.get(2);
            photos.remove(2);
            refresh_images();
            ps.bitmap.recycle();
        });
        image_view = findViewById(R.id.image_view);
        (image_view_wrap = findViewById(R.id.image_view_wrap)).setOnClickListener(v -> onBackPressed());
        refresh_images();
        // Opens the camera straight away, so the first photo is requested without a button press.
        take_photo(1);
    }

    /**
     * Ignores taps on empty slots; setting current makes the next back press close the full-size
     * view instead of the screen.
     */
    private void view(int i) {
        if (photos.size() > i) {
            current = photos.get(i);
            image_view_wrap.setVisibility(View.VISIBLE);
            image_view.setImageBitmap(current.bitmap);
        }
    }

    /**
     * Photo shown full size, or null when the viewer is closed; onBackPressed uses it to decide
     * between closing the viewer and leaving.
     */
    private CheckPhoto current;

    @Override
    public void onBackPressed() {
        // Clearing the ImageView's bitmap here keeps the viewer from holding a photo that may
        // later be recycled.
        if (current != null) {
            current = null;
            image_view_wrap.setVisibility(View.GONE);
            image_view.setImageBitmap(null);
        } else {
            finish();
            // Bitmaps are recycled after finish, so any photo that save queued must already have
            // been encoded by savePhoto.
            if (photos != null) {
                for (CheckPhoto it : photos) {
                    it.bitmap.recycle();
                }
            }
        }
    }

    /**
     * Each slot shows photos[i] and its delete button only when that index exists; for example two
     * photos fill image1 and image2, clear image3 and keep the add buttons visible.
     */
    private void refresh_images() {
        if (photos.size() > 0) {
            image1.setImageBitmap(photos.get(0).bitmap);
            del_image1.setVisibility(View.VISIBLE);
            adjust_image(image1);
        } else {
            image1.setImageBitmap(null);
            del_image1.setVisibility(View.GONE);
        }
        if (photos.size() > 1) {
            image2.setImageBitmap(photos.get(1).bitmap);
            del_image2.setVisibility(View.VISIBLE);
            adjust_image(image2);
        } else {
            image2.setImageBitmap(null);
            del_image2.setVisibility(View.GONE);
        }
        if (photos.size() > 2) {
            image3.setImageBitmap(photos.get(2).bitmap);
            del_image3.setVisibility(View.VISIBLE);
            adjust_image(image3);
            // INVISIBLE rather than GONE keeps the buttons' space in the layout while blocking a
            // fourth photo.
            image_buttons.setVisibility(View.INVISIBLE);
        } else {
            image3.setImageBitmap(null);
            del_image3.setVisibility(View.GONE);
            image_buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Thumbnail height cached from the first measured width, reused for all three slots.
     */
    private int image_height = 0;

    private void adjust_image(ImageView image) {
        ViewGroup.LayoutParams params = image.getLayoutParams();
        if (image_height == 0) {
            // Height is half the width with integer division, e.g. a 300 px wide slot gives 150
            // px.
            image_height = image.getWidth() * 9 / 18;
        }
        // view not measured yet, try again later
        if (image_height == 0) {
            HandlerExecutor.postDelayed(() -> {
                adjust_image(image);
            }, 100);
            return;
        }
        // This compares the current height with the target before applying the height.
        if (params.height == image_height) return;
        params.height = image_height;
        image.setLayoutParams(params);
    }

    private void save() {
        // An empty or blank field leaves counts null, which passes unless the employee must enter
        // a weight.
        String count = countEdit.getText() == null ? "" : countEdit.getText().toString().trim();
        boolean mustWeigth = "Y".equals(SessionModel.getInstant().employee.getMUST_INSERT_WEIGHT_GF());
        boolean mustImage = "Y".equals(SessionModel.getInstant().employee.getMUST_INSERT_IMAGE_GF());
        Double counts = null;
        if (StringUtils.isNotBlank(count)) {
            counts = Double.valueOf(count);
        }
        // Checks run in order: required weight, positive weight, then required photo; the first
        // failure shows its message and nothing is posted.
        if (mustWeigth && counts == null) {
            showError("得膏量不能为空");
            return;
        }
        if (counts != null && counts <= 0) {
            showError("得膏量必须大于0");
            return;
        }
        if (mustImage && photos.size() == 0) {
            showError("必须拍照(1-3张)");
            return;
        }
        progress("请稍后");
        // weight is sent as null when the field was left blank and not required.
        post(Constant.URL + "210",
                JSON.toJSONString(
                        new ParamMap()
                                .attr("EI", SessionModel.getInstant().employee.getEmployeeId())
                                .attr("rc", rc)
                                .attr("weight", counts)),
                new HttpCallback() {
                    @Override
                    public void success(String data) {
                        if (StringUtils.isBlank(data)) {
                            showError("服务器异常");
                            return;
                        }
                        JSONObject n = JSON.parseObject(data);
                        if (hasErrorMsg(n, true)) return;
                        hasSucMsg(n, true);
                        // Photos are queued only when the reply carries "sid"; each gets its list
                        // index and the server's operateTime, which is stamped onto the image.
                        if (n.containsKey("sid")) {
                            int sid = n.getInteger("sid");
                            for (int i = 0; i < photos.size(); i++) {
                                CheckPhoto p = photos.get(i);
                                savePhoto(sid, rc, p, i, n.getLong("operateTime"));
                            }
                        }
                        // SF equal to "1" leaves the screen through onBackPressed, which recycles
                        // the bitmaps after savePhoto has already encoded them.
                        if ("1".equals(n.getString("SF"))) {
                            onBackPressed();
                        }
                    }

                    @Override
                    public void returned() {
                        // Hides the progress dialog that save opened before posting.
                        progress_hide();
                    }
                });
    }

    /**
     * Builds an upload record marked not yet uploaded and hands it to RecipeTempFileManager; the
     * image bytes are a copy of the bitmap with the operate time drawn on it, or null passed as
     * the date when the reply has no operateTime.
     */
    private void savePhoto(int sid, String rc, CheckPhoto p, int i, Long operate_time) {
        RecipeTempFile f = new RecipeTempFile();
        f.setUrl_base(Constant.URL);
        f.setUrl(6);
        f.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));
        f.setDate_lastupload(df.format(new Date()));
        f.setDate_create(System.currentTimeMillis());
        f.setError(0);
        // Index i keeps names distinct within one save, e.g. "<millis>_0.jpg" and
        // "<millis>_1.jpg".
        f.setFilename(System.currentTimeMillis() + "_" + i + ".jpg");
        f.setRecipe_scan_id(sid);
        f.setType(-1);
        f.setStatus("未上传");
        f.setRecipe_code(rc);
        f.setDatas(CameraUtil.toByteArray(CameraUtil.addTimestamp(p.bitmap, operate_time == null ? null :
                new Date(operate_time))).toByteArray());
        RecipeTempFileManager.add(f);
    }

    /**
     * Type 1 takes a new photo with the camera; any other value picks an existing image. Both
     * append the result and redraw the slots.
     */
    private void take_photo(int type) {
        if (type == 1) {
            CameraUtil.take(this, image -> {
                CheckPhoto p = new CheckPhoto();
                p.bitmap = image;
                photos.add(p);
                refresh_images();
            });
        } else {
            CameraUtil.select(this, image -> {
                CheckPhoto p = new CheckPhoto();
                p.bitmap = image;
                photos.add(p);
                refresh_images();
            });
        }
    }
}
