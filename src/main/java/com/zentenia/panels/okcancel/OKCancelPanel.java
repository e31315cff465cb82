package com.zentenia.panels.okcancel;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentenia.panels.IPanel;
import com.zentenia.service.base.ServicesManager;

/**
 * OK and Cancel for the current service. A locked OK asks the service whether the item is bought.
 */
public class OKCancelPanel extends LinearLayout implements IPanel {

	private IPanel rootPanel;
	/**
	 * While locked, OK sends onLocked(true) instead of onOK.
	 */
	private boolean locked = false;
	private final Button ok;

	public OKCancelPanel(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setVisibility(GONE);
		LinearLayout row = new LinearLayout(context);
		ok = new Button(context);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		row.addView(ok);
		row.addView(cancel);
		addView(row);
		// Sets the initial "OK" label.
		setLocked(false);
		ok.setOnClickListener(v -> {
			if (locked) {
				getListener().onLocked(true);
			} else {
				getListener().onOK();
			}
		});
		cancel.setOnClickListener(v -> getListener().onCancel());
	}

	protected IOkCancelListener getListener() {
		// Looked up on every call, so ServicesManager must have a current service before the panel
		// is shown or clicked, and switching that service redirects events without rewiring.
		return ServicesManager.instance().getCurrentService().getOkCancelListener();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		ok.setText(locked ? "OK (locked)" : "OK");
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
		// The panel becomes visible before the service's onShow runs.
		getListener().onShow();
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}
}
