/*
 * Callback for a decode attempt: onDecodeSucceed gets the decoded barcode string, onDecodeFailed
 * reports no result.
 */
package cn.syvevik.touchshow.decode;

public interface ARInterface {
    public void onDecodeSucceed(String barCode);
    public void onDecodeFailed();
}
