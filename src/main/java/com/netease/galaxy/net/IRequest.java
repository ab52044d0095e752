/*
 * One HTTP call that yields a GalaxyResponse or throws its failure.
 */
package com.netease.galaxy.net;

public interface IRequest {
    GalaxyResponse startRequest() throws Throwable;
}
