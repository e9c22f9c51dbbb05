/*
 * Base class that gives models Java-serialization save and load helpers. read returns the stored
 * object typed as this base class, so callers cast it to the concrete model.
 */
package com.telsafen.apptoola.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializedObject implements Serializable {

	private static final long serialVersionUID = 81966941371614879L;

	//SAVE
	public synchronized void write(OutputStream outputStream) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(outputStream);
		oos.writeObject(this);
		oos.flush();
		// Closing the object stream also closes the output stream the caller passed in.
		oos.close();
	}

	//LOAD
	public static synchronized SerializedObject read(InputStream inputStream) throws StreamCorruptedException, IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(inputStream);
		// Throws ClassCastException when the stream holds an object that is not a
		// SerializedObject.
		SerializedObject obj = (SerializedObject)ois.readObject();
		ois.close();
		inputStream.close();
		return obj;
	}
}
