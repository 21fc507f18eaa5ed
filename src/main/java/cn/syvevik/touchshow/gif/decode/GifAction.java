package cn.syvevik.touchshow.gif.decode;

/**
 * gif解析结果回调
 */
public interface GifAction{
	/**
	 * 解析完毕
	 */
	public void parseOk(boolean parseStatus,int frameIndex);
}
