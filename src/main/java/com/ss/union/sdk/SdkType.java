/*
 * Enumerates the sdk kinds, and only NEWS is declared.
 */
package com.ss.union.sdk;

/**
 * sdk类型
 */
public enum SdkType {
    NEWS
}
