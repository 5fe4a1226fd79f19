// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), a media picker (camera or gallery, then crop) that no
// registry here serves. Called members only; see RxPaparazzo for what the stand-in does.
package com.miguelbcr.ui.rx_paparazzo2.entities;

/** What the picker gives back: the screen that asked (targetUI), Activity.RESULT_OK or RESULT_CANCELED, the data. */
public class Response<T, D> {
    private final T targetUI;
    private final D data;
    private final int resultCode;

    public Response(T targetUI, D data, int resultCode) {
        this.targetUI = targetUI;
        this.data = data;
        this.resultCode = resultCode;
    }

    public T targetUI() {
        return targetUI;
    }

    public D data() {
        return data;
    }

    public int resultCode() {
        return resultCode;
    }
}
