/*
 * Declares a single callback that lets a page reload its content.
 */
package com.galtavia.backstage.ui.pages;

public interface RefreshablePage {
   public void refreshContent();
}
