/*
 * Stores the activity and the panel manager for subclasses, and answers getActionGroup with the
 * group given at construction.
 */
package com.zentenia.service;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.base.IService;

import java.util.List;

/**
 * Base of the services that place an image over the photo.
 */
public abstract class ShapeService implements IService {

	protected ChooseProcessingActivity chooseProcessing;
	protected PanelManager panelManager;
	protected List<String> stickerProductIds;
	private String actionGroup;

	public ShapeService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager,
			String action, String actionGroup) {
		this.chooseProcessing = chooseProcessing;
		this.panelManager = panelManager;
		this.actionGroup = actionGroup;
	}

	@Override
	public String getActionGroup() {
		return actionGroup;
	}

	/**
	 * Gives code inside inner classes a way to reach this service, since there this names the
	 * inner object.
	 */
	public IService self() {
		return this;
	}
}
