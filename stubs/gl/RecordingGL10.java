/*
 * Stand-in for the device's OpenGL ES driver (GL10): records the name of each call and draws
 * nothing. For tests that do the GL thread's part (GameRenderer.onSurfaceChanged/onDrawFrame).
 */
package gl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class RecordingGL10 {
	private final List<String> calls = new ArrayList<>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> record(method, args));

	private Object record(Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class)
			return method.getName().equals("equals") ? proxyEquals(args[0]) : method.getName().equals("hashCode")
					? System.identityHashCode(gl) : "RecordingGL10";
		synchronized (calls) {
			calls.add(method.getName());
		}
		Class<?> r = method.getReturnType();
		// glGetString gives null and query arrays stay unfilled, unlike a real driver.
		return r == int.class ? 0 : r == boolean.class ? false : null;
	}

	private boolean proxyEquals(Object other) {
		return other == gl;
	}

	/** How many times the named GL10 method was called. */
	public int count(String name) {
		int n = 0;
		synchronized (calls) {
			for (String call : calls)
				if (call.equals(name))
					n++;
		}
		return n;
	}

	public void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}
}
