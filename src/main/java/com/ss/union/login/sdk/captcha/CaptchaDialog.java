/*
 * Shows a captcha image, decoded from a Base64 string, in a dialog with a text field and OK,
 * cancel and change buttons. onCreate reads the data and scenario from the arguments,
 * onCreateDialog inflates the layout and draws the image through loadCaptcha, and onStart wires OK
 * and cancel. OK passes non-empty input and the current scenario to the listener, and change asks
 * the listener for a new captcha. The caller can show that new captcha with updateCaptcha or
 * loadCaptcha. Until onCreateDialog has run, loadCaptcha only stores the data, which is drawn
 * later.
 */
package com.ss.union.login.sdk.captcha;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

public class CaptchaDialog extends DialogFragment {

	/**
	 * onCaptchaResult gets the typed text together with the scenario the dialog holds at that
	 * moment. onChangeCaptcha only signals the request; the new image must be pushed back through
	 * updateCaptcha or loadCaptcha.
	 */
	public interface CaptchaListener {
		void onCaptchaResult(String result, int scenario);
		
		void onChangeCaptcha();
	}
	
	private ImageView captchaImage;
	private View changeButton;

	private EditText captchaInput;
	private View okButton;
	private View cancelButton;
	
	private CaptchaListener listener;
	private String captchaData;
	private int scenario;

	/**
	 * Data and scenario go into the arguments bundle, so onCreate can read them back after the
	 * fragment is recreated. The listener is kept only in a field and is not part of the bundle, so
	 * a recreated dialog has none: "change" then does nothing and OK only closes it.
	 */
	public static CaptchaDialog newInstance(String captchaData, int scenario, CaptchaListener listener ) {

		final CaptchaDialog newFragment = new CaptchaDialog();
		final Bundle bundle = new Bundle();
		bundle.putString("captcha_data", captchaData);
		bundle.putInt("captcha_scenario", scenario);
		newFragment.setArguments(bundle);
		newFragment.setListener(listener);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		captchaData = args.getString("captcha_data");
		scenario = args.getInt("captcha_scenario");
	}
	
	public void setListener(CaptchaListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Keeps the scenario already held. The mobile argument is passed on, but loadCaptcha does not
	 * read it.
	 */
	public void updateCaptcha(String data, String mobile) {
		loadCaptcha(data, mobile, scenario);
	}
	
	public void loadCaptcha(String data, String mobile, int scenario) {
		this.scenario = scenario;
		captchaData = data;
		// The image view is null before onCreateDialog. The data is still stored above, so
		// onCreateDialog can draw it later.
		if (captchaImage != null) {
			ViewGroup.LayoutParams p = captchaImage.getLayoutParams();
			try {
				// Null or malformed Base64 throws here. Bytes that are not an image make
				// decodeByteArray return null, so getWidth throws. Both cases reach the catch,
				// which sets the height to 0.
				byte[] b = Base64.decode(captchaData, Base64.NO_PADDING);
				Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				captchaImage.setImageBitmap(bitmap);
				if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					p.width = getResources().getDimensionPixelSize(
							ResourcesId.inst().getId("dimen", "capture_image_width"));
					// Keeps the bitmap's aspect ratio at the fixed width, with integer division.
					// For example, a 300 px width and a 120x40 bitmap give 300*40/120 = 100 px.
					p.height = p.width * bitmap.getHeight() / bitmap.getWidth();
				} else {
					p.height = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				p.height = 0;
			}
		}

	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final View captchaView = getActivity().getLayoutInflater().inflate(
				ResourcesId.inst().getId("layout", "input_captcha_dialog"), null);
		captchaImage = (ImageView) captchaView.findViewById(
				ResourcesId.inst().getId("id", "captcha"));
		
		changeButton = captchaView.findViewById(
				ResourcesId.inst().getId("id", "change_btn"));
		captchaInput = (EditText) captchaView.findViewById(
				ResourcesId.inst().getId("id", "captcha_edit"));
		okButton = captchaView.findViewById(
				ResourcesId.inst().getId("id", "ok"));
		okButton.setSelected(true);
		cancelButton = captchaView.findViewById(
				ResourcesId.inst().getId("id", "cancel"));

		loadCaptcha(captchaData, "", scenario);
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChangeCaptcha();
				}
			}
		});
		
		builder.setView(captchaView);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the listeners are set again each time; setting them twice has no
		// extra effect. Cancel always closes the dialog.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener, OK does not close the dialog, so closing it is up to the
				// caller. Without a listener, OK only dismisses.
				if (listener != null) {
					if (TextUtils.isEmpty(captchaInput.getText().toString())) {
						UIUtils.displayToast(v.getContext(),
								ResourcesId.inst().getId("string", "error_captcha_empty"));
					} else {
						listener.onCaptchaResult(captchaInput.getText().toString(), scenario);
					}
				} else {
					dismiss();
				}
			}
		});
	}
	
}
