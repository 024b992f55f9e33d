/*
 * Shows a full-screen chooser with up, middle and down text buttons split by two line views, plus
 * a dismiss control, and reports the tap through OnHostFunctionListener. The constructor inflates
 * and wires the views, a showXxx method picks which buttons remain and sets their labels, and
 * onCreate attaches the view and stretches the window. Every tap notifies the listener, if one is
 * set, and then dismisses the dialog.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

public class ChooseFunctionDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private View mView;
    private TextView btn_up;
    private TextView btn_middle;
    private TextView btn_down;
    private View cross_line1;
    private View cross_line2;

    private OnHostFunctionListener mListener;

    public ChooseFunctionDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
        mView = LayoutInflater.from(context).inflate(R.layout.pop_host_function, null);

        btn_up = mView.findViewById(R.id.btn_host_function_pop_up);
        btn_middle = mView.findViewById(R.id.btn_host_function_pop_middle);
        btn_down = mView.findViewById(R.id.btn_host_function_pop_down);
        // The dismiss control is kept in no field; its click reaches onClick and maps to onCancel.
        mView.findViewById(R.id.btn_host_function_pop_dismiss).setOnClickListener(this);

        cross_line1 = mView.findViewById(R.id.v_host_function_first_line);
        cross_line2 = mView.findViewById(R.id.v_host_function_second_line);

        btn_up.setOnClickListener(this);
        btn_middle.setOnClickListener(this);
        btn_down.setOnClickListener(this);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        // Together with the next line this blocks both the back key and outside taps, so the
        // dialog closes only through onClick.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = this.getWindow();
        // Without a window the sizing below is skipped and the dialog keeps the size its theme
        // gives it.
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        // Overrides the theme's width and height so the window fills its parent in both
        // directions.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_host_function_pop_up) {
            if (mListener != null) {
                mListener.onUpClick();
            }

        } else if (id == R.id.btn_host_function_pop_middle) {
            if (mListener != null) {
                mListener.onMiddleClick();
            }

        } else if (id == R.id.btn_host_function_pop_down) {
            if (mListener != null) {
                mListener.onDownClick();
            }

        } else if (id == R.id.btn_host_function_pop_dismiss) {
            if (mListener != null) {
                mListener.onCancel();
            }

        }

        // Reached for every id, unknown ones included, so each tap gives at most one callback and
        // then closes the dialog; during that callback the dialog is still showing.
        this.dismiss();
    }

    /**
     * Single-button mode hides both line views and the other two buttons. No showXxx method ever
     * sets a view back to VISIBLE, so whatever is hidden here stays hidden for this dialog.
     */
    public void showUpButton(int id) {
        cross_line1.setVisibility(View.GONE);
        btn_middle.setVisibility(View.GONE);
        cross_line2.setVisibility(View.GONE);
        btn_down.setVisibility(View.GONE);

        btn_up.setText(id);
    }

    public void showDownButton(int id) {
        cross_line1.setVisibility(View.GONE);
        btn_up.setVisibility(View.GONE);
        cross_line2.setVisibility(View.GONE);
        btn_middle.setVisibility(View.GONE);

        btn_down.setText(id);
    }

    /**
     * Hides the middle button and the second line view, leaving the first line view between the up
     * and down buttons.
     */
    public void showTwoButton(int idUp, int idDown) {
        btn_middle.setVisibility(View.GONE);
        cross_line2.setVisibility(View.GONE);

        btn_up.setText(idUp);
        btn_down.setText(idDown);
    }

    /**
     * Sets labels only, so all three buttons appear only if no earlier showXxx call on this dialog
     * hid any of them.
     */
    public void showThreeButton(int idUp, int idMiddle, int idDown) {
        btn_up.setText(idUp);
        btn_middle.setText(idMiddle);
        btn_down.setText(idDown);
    }

    /**
     * The listener may stay null; every callback is null-checked, and a tap still dismisses the
     * dialog.
     */
    public void setOnHostFunctionListener(OnHostFunctionListener listener) {
        mListener = listener;
    }

    public interface OnHostFunctionListener {

        void onUpClick();

        void onMiddleClick();

        void onDownClick();

        void onCancel();
    }
}
