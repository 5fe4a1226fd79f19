// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), a media picker (camera or gallery, then crop) that no
// registry here serves. Called members only; see RxPaparazzo for what the stand-in does.
package com.miguelbcr.ui.rx_paparazzo2.entities;

public class Options {
    private int statusBarColor;
    private int toolbarColor;
    private String toolbarTitle;
    private float aspectRatioX;
    private float aspectRatioY;
    private boolean hideBottomControls;
    private boolean showCropGrid = true;
    private boolean circleDimmedLayer;

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    /** The crop keeps this width:height ratio; 0:0 (the default) keeps the whole picture. */
    public void setAspectRatio(float x, float y) {
        this.aspectRatioX = x;
        this.aspectRatioY = y;
    }

    public void setHideBottomControls(boolean hideBottomControls) {
        this.hideBottomControls = hideBottomControls;
    }

    public void setShowCropGrid(boolean showCropGrid) {
        this.showCropGrid = showCropGrid;
    }

    public void setCircleDimmedLayer(boolean circleDimmedLayer) {
        this.circleDimmedLayer = circleDimmedLayer;
    }

    public float getAspectRatioX() {
        return aspectRatioX;
    }

    public float getAspectRatioY() {
        return aspectRatioY;
    }
}
