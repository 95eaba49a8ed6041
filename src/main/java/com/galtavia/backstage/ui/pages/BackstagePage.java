/*
 * Contract for pages told when they become active or inactive.
 */
package com.galtavia.backstage.ui.pages;

public interface BackstagePage {

	public void onPageActivate();
	public void onPageDeactivate();
}
