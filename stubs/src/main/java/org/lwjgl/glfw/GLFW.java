// Stand-in for LWJGL's GLFW binding: it talks to the host's window. Real GLFW numeric values; the host sets the key and
// mouse button state that glfwGetKey and glfwGetMouseButton report, and cursors are handles with no effect.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_M = 77;
    public static final int GLFW_KEY_N = 78;
    public static final int GLFW_KEY_P = 80;
    public static final int GLFW_KEY_LEFT_BRACKET = 91;
    public static final int GLFW_KEY_RIGHT_BRACKET = 93;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    /** Keys and mouse buttons the host holds down now. */
    public static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();
    public static final Set<Integer> BUTTONS_DOWN = ConcurrentHashMap.newKeySet();

    private static long nextCursor = 1;

    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static synchronized long glfwCreateStandardCursor(int shape) {
        return nextCursor++;
    }

    public static void glfwSetCursor(long window, long cursor) {
    }
}
