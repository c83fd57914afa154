/*
 * Stand-in for the NamedJavaFunction interface of the Lua engine's Java bridge (JNLua), which
 * needs the engine's native library and is not served by Maven Central: a Java function that Lua
 * calls by name.
 */
package com.naef.jnlua;

public interface NamedJavaFunction {

    /**
     * The name under which Lua calls the function.
     */
    String getName();

    /**
     * Called by Lua with its arguments on the stack; returns the number of values pushed as results.
     */
    int invoke(LuaState luaState);
}
