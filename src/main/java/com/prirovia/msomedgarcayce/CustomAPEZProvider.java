/*
 * The engine's CustomAPEZProvider, subclassed unchanged in this package; SplashActivity creates
 * it.
 */
package com.prirovia.msomedgarcayce;

public class CustomAPEZProvider extends com.prirovia.mindsetengine.CustomAPEZProvider{}
