/*
 * Stand-in for the device's OpenGL ES driver (GL10): records each call with its arguments and
 * draws nothing. For tests that do the GL thread's part (GameRenderer.onSurfaceChanged/onDrawFrame).
 */
package gl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class RecordingGL10 {
	/** One recorded call: the GL10 method's name and its arguments. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
		}
	}

	public final List<Call> calls = new ArrayList<>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> record(method, args));

	private Object record(Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class)
			return method.getName().equals("equals") ? proxyEquals(args[0]) : method.getName().equals("hashCode")
					? System.identityHashCode(gl) : "RecordingGL10";
		synchronized (calls) {
			calls.add(new Call(method.getName(), args));
		}
		Class<?> r = method.getReturnType();
		return r == int.class ? 0 : r == boolean.class ? false : null;
	}

	private boolean proxyEquals(Object other) {
		return other == gl;
	}

	/** How many times the named GL10 method was called. */
	public int count(String name) {
		int n = 0;
		synchronized (calls) {
			for (Call c : calls)
				if (c.name.equals(name))
					n++;
		}
		return n;
	}

	/** Triangles handed over by glDrawArrays/glDrawElements in GL_TRIANGLES mode. */
	public int triangles() {
		int n = 0;
		synchronized (calls) {
			for (Call c : calls)
				if ((c.name.equals("glDrawArrays") || c.name.equals("glDrawElements")) && (Integer) c.args[0] == GL10.GL_TRIANGLES)
					n += (Integer) c.args[c.name.equals("glDrawArrays") ? 2 : 1] / 3;
		}
		return n;
	}

	public void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}
}
