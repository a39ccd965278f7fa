package com.zendanex.chu.smartscreen;

/**
 * Common type of the app's components; its implementors use no member of it.
 */
public interface Const {
}
