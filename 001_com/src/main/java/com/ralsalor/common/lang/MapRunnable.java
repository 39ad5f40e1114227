package com.ralsalor.common.lang;

/**
 * Maps one object to another; GeneralUtil.map applies it to each element of a collection.
 */
public interface MapRunnable<F, T> {

	T run(F obj);
}
