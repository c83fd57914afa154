/*
 * Stand-in for the LuaState class of the Lua engine's Java bridge (JNLua), which needs the
 * engine's native library and is not served by Maven Central. A plain Java stack of strings
 * with the members that encryptString calls, indexed as Lua's stack is (1 is the first value).
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

public class LuaState {

    private final List<String> _stack = new ArrayList<String>();

    /**
     * Returns the string at the given stack index; fails as Lua does when there is no value there.
     */
    public String checkString(int index) {
        if (index < 1 || index > _stack.size()) {
            throw new RuntimeException("bad argument #" + index + " (string expected, got no value)");
        }
        return _stack.get(index - 1);
    }

    /**
     * Pushes a string onto the top of the stack.
     */
    public void pushString(String s) {
        _stack.add(s);
    }
}
