/*
 * Carries a native result onto the handler's thread and passes it to JNI.dispatchResult with a
 * null third argument.
 */
package app.audio2;

import com.dranolio.quicksongeditor.JNI;

public class ResultPoster implements Runnable {
	
	public final JNI jni;
	public final String result;
	
	
	public ResultPoster(JNI jni, String result) {
		this.jni = jni;
		this.result = result;
	}
	
	
	@Override
	public void run() {
		JNI.dispatchResult(jni, result, null);
	}
}
