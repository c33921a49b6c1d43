/*
 * Stand-in for the base class of the container that hosts pandolets, which no registry serves.
 * The host finds a pandolet by its name and calls its @Service methods.
 */
package com.taobao.pandora.pandolet.domain;

public abstract class PandoletSupport {
    public abstract String getName();
}
