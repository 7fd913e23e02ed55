/*
 * Runs one native task under the shared JNI lock on the calling thread, then posts its string
 * result to the JNI handler for dispatch.
 */
package app.audio2;

import com.dranolio.quicksongeditor.JNI;

public class EncodeTask implements Runnable {
	
	public final Object[] args;
	public final JNI jni;
	
	
	public EncodeTask(JNI jni, Object[] args) {
		this.jni = jni;
		this.args = args;
	}
	
	
	@Override
	public void run() {
		synchronized (JNI.lock) {
			String result = jni.runNativeTask(args);
			jni.handler.post(new ResultPoster(jni, result));
		}
	}
}
