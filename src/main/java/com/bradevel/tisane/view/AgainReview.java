/*
 * Runs a second review of a recipe. A code comes from the scanner or is typed and confirmed with
 * Enter. It is checked against endpoint "301", and a match shows the content panel, clears any
 * earlier photos and opens the camera. Photos fill three image slots. Save posts to "302" and
 * reject posts to "26", and both replies go through handler, which reads the SF status, queues
 * photos for upload through RecipeTempFileManager and may start a group print. The static fields
 * recipeNum, type, rejectable and data belong to the class, so they outlive any single screen.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.RestoreUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 二次复核
 */
public class AgainReview extends BaseActivity {
    /**
     * Shared static formatter giving month-day hour:minute:second with no year; savePhoto uses it
     * to stamp the last-upload time.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Set by refresh from sysRecipeCode. Both save and reject stop with a toast while it is blank,
     * and since it is static a value from an earlier screen still counts.
     */
    private static String recipeNum;
    /**
     * Read by setUpViewAndData to decide on the special-check panel, set to 4 by refresh, copied
     * into each RecipeTempFile, and used by save and handler to pick the photo rule and the
     * message.
     */
    private static int type;
    private static boolean rejectable;
    /**
     * Only read in setUpViewAndData when type is 4, where it supplies scanList and checkList.
     */
    private static JSONObject data;
    /**
     * The three slots show only the first three entries, and refresh_images hides the add buttons
     * once three are present.
     */
    private List<CheckPhoto> photos = new ArrayList<CheckPhoto>();

    PreferenceHelper preferenceHelper;
    private EditText recipeEdit;
    private LinearLayout content;
    private TextView text_recipe;
    private TextView saveBtn, rejectBtn, text_title;
    private ImageView scan_image, image1, image2, image3, image_view;
    private View image_view_wrap, del_image1, del_image2, del_image3, image_buttons;
    private TextView btn_add_image, btn_select_image, special_check_info;

    /**
     * Both lists are replaced as a pair by the special-check callback, and then
     * update_special_check recounts them.
     */
    private JSONArray scanList, checkList;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.again_review);
        preferenceHelper = PreferenceHelper
                .getInstance(getApplicationContext());
        findViewById(R.id.btn_back).setOnClickListener(e -> onBackPressed());
        text_title = (TextView) findViewById(R.id.text_title);
        recipeEdit = (EditText) findViewById(R.id.recipeEdit);
        text_recipe = (TextView) findViewById(R.id.text_recipe);
        content = (LinearLayout) findViewById(R.id.content);
        saveBtn = (TextView) findViewById(R.id.saveBtn);
        rejectBtn = (TextView) findViewById(R.id.rejectBtn);
        saveBtn.setOnClickListener(saveListener);

        scan_image = (ImageView) findViewById(R.id.scan_image);
        // Opens CodeScanner with request code 1, and onActivityResult feeds its "result" extra
        // into search.
        scan_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AgainReview.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        });
        this.recipeEdit.setOnKeyListener(recipeScan);

        // Stays hidden until search gets an SF of "1".
        content.setVisibility(View.GONE);
        rejectBtn.setVisibility(View.VISIBLE);
        rejectBtn.setOnClickListener(rejectListener);

        special_check_info = (TextView) this.findViewById(R.id.special_check_info);
        // The panel is shown only when data holds a non-empty scanList, so update_special_check
        // can rely on scanList not being null.
        if (type == 4) {
            scanList = data != null ? data.getJSONArray("scanList") : null;
            if (scanList != null && scanList.size() > 0) {
                checkList = data.getJSONArray("checkList");
                this.findViewById(R.id.special_check_wrap).setVisibility(View.VISIBLE);
                update_special_check();
                this.findViewById(R.id.special_check).setOnClickListener(e -> ScanPhotoSpecialCheckActivity.check(this, scanList, checkList, (newScanList, newCheckList) -> {
                    scanList = newScanList;
                    checkList = newCheckList;
                    update_special_check();
                }));
            } else {
                this.findViewById(R.id.special_check_wrap).setVisibility(View.GONE);
            }
        }

        image1 = (ImageView) this.findViewById(R.id.image1);
        image2 = (ImageView) this.findViewById(R.id.image2);
        image3 = (ImageView) this.findViewById(R.id.image3);
        image1.setOnClickListener(e -> view(0));
        image2.setOnClickListener(e -> view(1));
        image3.setOnClickListener(e -> view(2));

        image_buttons = findViewById(R.id.image_buttons);
        btn_add_image = (TextView) findViewById(R.id.btn_add_image);
        btn_add_image.setOnClickListener(e -> take_photo(1));
        btn_select_image = (TextView) findViewById(R.id.btn_select_image);
        btn_select_image.setOnClickListener(e -> take_photo(2));

        del_image1 = this.findViewById(R.id.del_image1);
        del_image2 = this.findViewById(R.id.del_image2);
        del_image3 = this.findViewById(R.id.del_image3);
        // Removing index 0 shifts the later photos down one slot. The bitmap is recycled only
        // after refresh_images has re-bound the views, so no view is left holding it.
        del_image1.setOnClickListener(e -> {
            CheckPhoto photo = photos.get(0);
            photos.remove(0);
            refresh_images();
            photo.bitmap.recycle();
        });
        del_image2.setOnClickListener(e -> {
            CheckPhoto photo = photos.get(1);
            photos.remove(1);
            refresh_images();
            photo.bitmap.recycle();
        });
        del_image3.setOnClickListener(e -> {
            CheckPhoto photo = photos.get(2);
            photos.remove(2);
            refresh_images();
            photo.bitmap.recycle();
        });

        image_view = (ImageView) this.findViewById(R.id.image_view);
        image_view_wrap = this.findViewById(R.id.image_view_wrap);
        // Tapping the full-screen viewer closes it, because onBackPressed sees current is set and
        // does not finish the activity.
        image_view_wrap.setOnClickListener(e -> onBackPressed());

        // With the list empty this hides all delete buttons and shows the add buttons.
        refresh_images();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only scanner results with extras are used. The scanned text replaces the field and the
        // lookup runs at once.
        if (requestCode == 1 && data != null) {
            if (data.getExtras() != null) {
                Bundle back = data.getExtras();
                recipeEdit.setText(back.getString("result"));
                search();
            }
        }
    }

    /**
     * Enter runs search on key-up only. The listener returns true for both key-down and key-up, so
     * the Enter press is consumed instead of being handled further.
     */
    private View.OnKeyListener recipeScan = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == event.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    AgainReview.this.search();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * A blank or whitespace-only code returns before any request. Otherwise the trimmed code is
     * sent as rc, together with the employee id as EI.
     */
    private void search() {
        String code = recipeEdit.getText() == null ? "" : recipeEdit.getText().toString().trim();
        if (StringUtils.isBlank(code))
            return;

        JSONObject obj = new JSONObject();
        obj.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        obj.put("rc", code);

        progress("正在查询...");
        post(Constant.URL + "301", obj.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject jsonResult = JSON.parseObject(result);
                    // On a server error message the field is cleared and refocused for the next
                    // scan, and the failure sound plays.
                    if (MyToast.hasErrorMsg(AgainReview.this, jsonResult)) {
                        recipeEdit.setText("");
                        recipeEdit.requestFocus();
                        playsong(false);
                        return;
                    }

                    // The server may wrap SF in quotes, so they are stripped before comparing with
                    // "1". A reply with no SF key gives a null sf.
                    String sf = StringUtils.replace(jsonResult.getString("SF"), "\"", "");
                    Log.d("result =====>", jsonResult.toJSONString());

                    // Only an SF of "1" loads the recipe. Both branches clear and refocus the
                    // field, so a scanner can go straight on to the next code.
                    if ("1".equals(sf)) {
                        playsong(true);
                        refresh(jsonResult);
                        content.setVisibility(View.VISIBLE);
                        recipeEdit.setText("");
                        recipeEdit.requestFocus();
                    } else {
                        playsong(false);
                        recipeEdit.setText("");
                        recipeEdit.requestFocus();
                    }
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * type is set to 4 whatever the reply holds. The photo list is replaced by an empty one before
     * the camera opens, so photos from an earlier recipe are not carried into this one.
     */
    private void refresh(JSONObject result) {
        try {
            type = 4;

            text_recipe.setText("处方号：" + result.getString("sysRecipeCode"));
            recipeNum = result.getString("sysRecipeCode");

            photos = new ArrayList<>();
            refresh_images();

            take_photo(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts distinct medicineId values. For example, scanList ids 5, 5, 7 and checkList id 7 give
     * "1/2". A null checkList counts as 0.
     */
    private void update_special_check() {
        Set<Long> s = new HashSet<>();
        Set<Long> c = new HashSet<>();
        for (int i = 0; i < scanList.size(); i++) {
            JSONObject item = scanList.getJSONObject(i);
            s.add(item.getLong("medicineId"));
        }
        if (checkList != null)
            for (int i = 0; i < checkList.size(); i++) {
                JSONObject item = checkList.getJSONObject(i);
                c.add(item.getLong("medicineId"));
            }
        special_check_info.setText("已复核：" + c.size() + "/" + s.size());
    }

    /**
     * Photos are required only for types 4, 9, 21 and 30. They are not sent with this request:
     * handler queues them after the server answers SF "1".
     */
    View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (StringUtils.isBlank(recipeNum)) {
                Toast.makeText(AgainReview.this, "请扫描处方号！", Toast.LENGTH_SHORT)
                        .show();
                return;
            } else if ((type == 4 || type == 9 || type == 21 || type == 30) && photos.size() == 0) {
                Toast.makeText(AgainReview.this, "请拍照！", Toast.LENGTH_SHORT).show();
                return;
            }

            ParamMap param = new ParamMap();
            param.put("rc", recipeNum);
            param.put("EI", SessionModel.getInstant().employee.getEmployeeId());

            progress("请稍后...");
            post(Constant.URL + "302", param.toJSONString(), new HttpCallback() {
                public void success(String result) {
                    handler(1, recipeNum, result);
                }

                public void returned() {
                    progress_hide();
                }
            });
        }
    };

    /**
     * Reject sends st 15 to endpoint "26" and needs no photos. Its reply goes to handler with what
     * set to 2.
     */
    View.OnClickListener rejectListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (StringUtils.isBlank(recipeNum)) {
                Toast.makeText(AgainReview.this, "请扫描处方号！", Toast.LENGTH_LONG).show();
                return;
            }

            // Disabled so a second tap cannot send a duplicate reject while the request is in
            // flight; returned() re-enables it.
            rejectBtn.setEnabled(false);

            ParamMap param = new ParamMap();
            param.put("rc", recipeNum);
            param.put("st", 15);
            param.put("EI", SessionModel.getInstant().employee.getEmployeeId());

            progress("请稍后...");
            post(Constant.URL + "26", param.toJSONString(), new HttpCallback() {
                public void success(String result) {
                    handler(2, recipeNum, result);
                }

                public void returned() {
                    // Runs once per reply, including error replies, so rejectBtn is usable again.
                    progress_hide();
                    rejectBtn.setEnabled(true);
                }
            });
        }
    };

    /**
     * what is 1 for save and 2 for reject. The session is reloaded from the launching intent
     * before the reply is parsed.
     */
    private void handler(int what, String rc, String result) {
        if (StringUtils.isBlank(result)) {
            showError("服务器异常，没有返回数据");
            return;
        }
        RestoreUtil.loadSessionFromIntent(getIntent());

        JSONObject jsonResult = JSON.parseObject(result);
        if (hasErrorMsg(jsonResult, true)) {
            return;
        }

        String status = jsonResult.getString("SF");
        // "-1" keeps the screen open so the user can save again, while "0" and "e" close it. An SF
        // missing from the reply shows the raw reply text.
        if ("-1".equals(status)) {
            showError("网络异常，请重新保存!");
        } else if ("0".equals(status)) {
            showError("该处方号不在我们的系统中!");
            onBackPressed();
        } else if ("1".equals(status)) {
            if (what == 1) {
                // Each photo is queued with the scan id sid and the server's operateTime. The loop
                // index keeps file names apart when two photos get the same millisecond.
                for (int i = 0; i < photos.size(); i++) {
                    CheckPhoto photo = photos.get(i);
                    savePhoto(jsonResult.getInteger("sid"), rc, photo, i, jsonResult.getLong("operateTime"));
                }
            }
            // Only type 4 reports pass or fail to the application object. Other types just show a
            // generic success.
            if (type == 4) {
                if (what == 1) {
                    showSuccess("复核通过");
                    TcmApplication.getInstance().review_pass();
                } else {
                    showError("复核不通过", false);
                    TcmApplication.getInstance().review_fail();
                }
            } else {
                showSuccess("操作成功!");
            }
            onBackPressed();
        } else if ("e".equals(status)) {
            showError("操作失败！");
            onBackPressed();
        } else if (status == null) {
            showError("服务器异常：" + result);
        }
        // Checked after the status branch whatever SF was, so a non-empty groupPrint still prints
        // even after onBackPressed has finished the activity.
        if (jsonResult.containsKey("groupPrint")) {
            String group = jsonResult.getString("groupPrint");
            if (group != null && group.length() > 0) {
                PrintJob.workflowPrint(
                        getMessageUtil(),
                        rc,
                        group);
            }
        }

        // Re-enables reject here as well as in the callback's returned().
        if (what == 2) {
            rejectBtn.setEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back works in two steps: with the viewer open it only closes it and clears the bitmap, and
     * otherwise it finishes and drops the photo list.
     */
    @Override
    public void onBackPressed() {
        if (current != null) {
            current = null;
            image_view_wrap.setVisibility(View.GONE);
            image_view.setImageBitmap(null);
        } else {
            finish();
            if (photos.size() > 0)
                photos = new ArrayList<>();
        }
    }

    /**
     * Slots fill in order from the list. INVISIBLE rather than GONE keeps the buttons' space in
     * the layout once three photos are present.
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
            image_buttons.setVisibility(View.INVISIBLE);
        } else {
            image3.setImageBitmap(null);
            del_image3.setVisibility(View.GONE);
            image_buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One cached height, taken from the first image that has a width, is used by all three slots.
     */
    private int image_height = 0;

    private void adjust_image(ImageView imageView) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (image_height == 0) {
            // Multiplying before dividing gives half the width in integer maths. For example,
            // width 301 gives 301*9 = 2709, and 2709 / 18 = 150.
            image_height = imageView.getWidth() * 9 / 18;
        }
        // not laid out yet: retry once the view has a width
        if (image_height == 0) {
            // This keeps polling every 100 ms until the view has a non-zero width. image_height
            // stays 0 until then, so each retry measures again.
            HandlerExecutor.postDelayed(() -> adjust_image(imageView), 100);
            return;
        }
        // The layout update is skipped when the current height already equals image_height.
        if (lp.height == image_height)
            return;
        lp.height = image_height;
        imageView.setLayoutParams(lp);
    }

    /**
     * The parameter hides the static type field. 1 takes a new photo, and any other value picks
     * one from the gallery. Either way the bitmap is appended and the slots are redrawn.
     */
    private void take_photo(int type) {
        if (type == 1) {
            CameraUtil.take(this, bitmap -> {
                CheckPhoto checkPhoto = new CheckPhoto();
                checkPhoto.bitmap = bitmap;
                photos.add(checkPhoto);
                refresh_images();
            });
        } else {
            CameraUtil.select(this, bitmap -> {
                CheckPhoto checkPhoto = new CheckPhoto();
                checkPhoto.bitmap = bitmap;
                photos.add(checkPhoto);
                refresh_images();
            });
        }
    }

    /**
     * Non-null only while the full-screen viewer shows a photo; onBackPressed tests it to decide
     * whether to close the viewer or the activity.
     */
    private CheckPhoto current;

    /**
     * An index with no photo is ignored, for example tapping the third slot while only two photos
     * exist.
     */
    private void view(int index) {
        if (photos.size() > index) {
            current = photos.get(index);
            image_view_wrap.setVisibility(View.VISIBLE);
            image_view.setImageBitmap(current.bitmap);
        }
    }

    /**
     * Builds one pending upload record and hands it to RecipeTempFileManager.add, which queues it
     * instead of uploading here. The OSS flag is on only when the employee's PDAIMG_UPLOAD_OSS is
     * "Y".
     */
    private void savePhoto(int sid, String rc, CheckPhoto photo, int index, Long time) {
        RecipeTempFile recipeTempFile = new RecipeTempFile();
        recipeTempFile.setUrl_base(Constant.URL);
        recipeTempFile.setUrl(6);
        recipeTempFile.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));

        String nowTime = df.format(new Date());
        recipeTempFile.setDate_lastupload(nowTime);
        recipeTempFile.setDate_create(System.currentTimeMillis());
        recipeTempFile.setError(0);
        // Names take the form "<millis>_<index>.jpg". The index matches the photo's position in
        // the list at save time.
        recipeTempFile.setFilename(System.currentTimeMillis() + "_" + index + ".jpg");
        recipeTempFile.setRecipe_scan_id(sid);
        recipeTempFile.setType(type);
        recipeTempFile.setStatus("未上传");
        recipeTempFile.setRecipe_code(rc);

        // The server's operateTime is drawn onto the image, and a null time is passed through to
        // addTimestamp as null.
        byte[] byteArray = CameraUtil.toByteArray(CameraUtil.addTimestamp(photo.bitmap,
                time == null ? null : new Date(time))).toByteArray();
        recipeTempFile.setDatas(byteArray);
        RecipeTempFileManager.add(recipeTempFile);
    }
}
