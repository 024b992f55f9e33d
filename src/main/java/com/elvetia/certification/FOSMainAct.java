/*
 * Entry screen that starts a liveness check and shows its outcome. Each of the four buttons
 * launches FOSActionAct for its own FOSActionType, with a timeout read from the text field. That
 * timeout must be within 5 to 20, or only a toast is shown. onActivityResult shows the returned
 * message, plus the first collected face image on success, or a cancel tip when the check was
 * cancelled.
 */
package com.elvetia.certification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetia.action.FOSActionType;

/**
 * 主入口
 */
public class FOSMainAct extends Activity implements View.OnClickListener {

    private static final String ACTION_CANCELED_TIP = "用户取消检测";

    private static final int REQUEST_CODE = 1000;
    private static final int TIMEOUT_ACTION = 10;
    private static final int TIMEOUT_ACTION_MIN = 5;
    private static final int TIMEOUT_ACTION_MAX = 20;

    /**
     * Built from the bounds, so changing TIMEOUT_ACTION_MIN or TIMEOUT_ACTION_MAX keeps the toast
     * text in step.
     */
    private static final String TIMEOUT_ACTION_TIP = "超时间隔在" + TIMEOUT_ACTION_MIN + "-" + TIMEOUT_ACTION_MAX + "之间";
    /**
     * FOSActionAct reads this same "action_timeout" string as a literal, so both must stay equal.
     */
    public static final String ACTION_TIMEOUT = "action_timeout";
    private FOSActionType mFOSActionType;

    private EditText act_main_et_timeout;
    private TextView act_main_tv_result;
    private ImageView act_main_iv_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        act_main_et_timeout = findViewById(R.id.act_main_et_timeout);
        act_main_tv_result = findViewById(R.id.act_main_tv_result);
        act_main_iv_head = findViewById(R.id.act_main_iv_head);

        Button act_main_btn_action1 = findViewById(R.id.act_main_btn_action1);
        Button act_main_btn_action2 = findViewById(R.id.act_main_btn_action2);
        Button act_main_btn_action3 = findViewById(R.id.act_main_btn_action3);
        Button act_main_btn_action4 = findViewById(R.id.act_main_btn_action4);

        act_main_btn_action1.setOnClickListener(this);
        act_main_btn_action2.setOnClickListener(this);
        act_main_btn_action3.setOnClickListener(this);
        act_main_btn_action4.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int timeout;
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12; empty or non-numeric text throws
            // and becomes -1.
            timeout = Integer.parseInt(act_main_et_timeout.getText().toString().trim(), 10);
        } catch (NumberFormatException e) {
            // 非数字输入按超出范围处理
            timeout = -1;
        }

        // Bounds are inclusive: 5 and 20 are accepted, 4 and 21 show the toast.
        if (timeout >= TIMEOUT_ACTION_MIN && timeout <= TIMEOUT_ACTION_MAX) {
            // Buttons 1, 2 and 4 select ACTION1, ACTION2 and ACTION4, while button 3 selects
            // ACTION6.
            if (view.getId() == R.id.act_main_btn_action1) {
                mFOSActionType = FOSActionType.ACTION1;
            } else if (view.getId() == R.id.act_main_btn_action2) {
                mFOSActionType = FOSActionType.ACTION2;
            } else if (view.getId() == R.id.act_main_btn_action3) {
                mFOSActionType = FOSActionType.ACTION6;
            } else if (view.getId() == R.id.act_main_btn_action4) {
                mFOSActionType = FOSActionType.ACTION4;
            }
            // Clears the previous image and message so a stale outcome is not shown while the new
            // check runs.
            reset();
            Intent intent = new Intent();
            intent.setClass(this, FOSActionAct.class);
            // These keys must match what FOSActionAct reads. The action screen starts its countdown
            // from this timeout.
            intent.putExtra(ACTION_TIMEOUT, timeout);
            intent.putExtra("action_type", mFOSActionType);
            // onActivityResult does not check REQUEST_CODE, since this screen starts no other
            // activity for a result.
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            Toast.makeText(this, TIMEOUT_ACTION_TIP, Toast.LENGTH_SHORT).show();
        }
    }

    private void reset() {
        act_main_iv_head.setImageResource(R.drawable.ic_person);
        act_main_tv_result.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK also carries failures, which have a non-zero code and show only their message.
        if (resultCode == RESULT_OK) {
            FOSCheckResult result = (FOSCheckResult) data.getSerializableExtra("action_result");
            if (result.getCode() == 0) {
                // A code of 0 requires at least one collected image, because get(0) on an empty
                // list throws.
                byte[] image = result.getImages().get(0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                act_main_iv_head.setImageBitmap(bitmap);
            }
            act_main_tv_result.setText(result.getMsg());
        } else if (resultCode == RESULT_CANCELED) {
            // Reached when FOSActionAct ends with a cancel from its button or from onPause.
            act_main_tv_result.setText(ACTION_CANCELED_TIP);
        }
    }

}
