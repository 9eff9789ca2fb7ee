/*
 * Internet-check settings: probed host name and port, and the Unity object receiving reports.
 */
package com.draririo.components.connection.data;

public class InitData {
    public String Name;
    public String GameObjectName;
    public int Port;
}
