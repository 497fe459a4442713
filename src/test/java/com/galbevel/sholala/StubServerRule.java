/*
 * Starts the stub HTTP server on StubServer.PORT over stubs/www before the tests this rule wraps,
 * and stops it with no delay after them, so the port is free for the next start.
 */
package com.galbevel.sholala;

import com.galbevel.sholala.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;

/** Runs the stubs/ server on its port for the tests of one class. */
public class StubServerRule extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(StubServer.PORT, new File("stubs/www"));
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
