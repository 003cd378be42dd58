/*
 * Stand-in for the phone's "resource:" connections: Connector.openInputStream("resource:NAME")
 * reads resource NAME of the game's jar. MicroEmulator's Connector finds it by the scheme's name.
 */
package com.sun.cdc.io.j2me.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, InputConnection {
    private String name;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        this.name = name;
        return this;
    }

    public InputStream openInputStream() throws IOException {
        InputStream input = Protocol.class.getResourceAsStream("/" + name);
        if (input == null) {
            throw new ConnectionNotFoundException(name);
        }
        return input;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
