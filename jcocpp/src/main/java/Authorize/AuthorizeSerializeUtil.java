/*
 * Keeps a map from string keys to IdTagInfoObject entries in one Java-serialized file at a
 * caller-given path, and edits that map as a whole. writeMultiple and writeOnce load the current
 * map through readHashMap, reopen the file for writing, apply the OperateMethod to the loaded map
 * or to a fresh one, and serialize the whole map back. read loads the file again and looks up a
 * single key. readHashMap turns any read failure into an empty map, so a new, empty or unreadable
 * file acts as an empty store.
 */
package Authorize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class AuthorizeSerializeUtil {
	/**
	 * Applies one operation to many entries, pairing key[i] with objArray[i]. add and createNew
	 * loop over objArray, while update loops over key, so the array being looped over must not be
	 * longer than the other one.
	 */
	public static void writeMultiple(String[] key, String stringPath,
			IdTagInfoObject[] objArray,OperateMethod operateMethod) throws IOException, ClassNotFoundException {
		File file = new File(stringPath);
		// Creating the file when it is absent lets the read below run. A new empty file cannot be
		// deserialized, so the map starts empty.
		file.createNewFile();
		// The map must be read before the FileOutputStream below is opened, because opening that
		// stream truncates the file and the old contents would be lost.
		HashMap<String, IdTagInfoObject> map = readHashMap(file);
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				fileOutputStream);
		if (operateMethod == OperateMethod.add) {
			for (int i = 0; i < objArray.length; i++) {
				map.put(key[i], objArray[i]);
			}
			objectOutputStream.writeObject(map);
		} else if (operateMethod == OperateMethod.delete) {
			for (int i = 0; i < key.length; i++) {
				map.remove(key[i]);
			}
			objectOutputStream.writeObject(map);
		} else if (operateMethod == OperateMethod.deleteAll) {
			// deleteAll ignores both the loaded map and the arguments, and writes an empty map.
			HashMap<String, IdTagInfoObject> mapnull = new HashMap<String, IdTagInfoObject>();
			objectOutputStream.writeObject(mapnull);
		} 
		else if(operateMethod == OperateMethod.createNew) {
			// createNew discards the existing entries, so the file ends up holding only the pairs
			// passed in.
			HashMap<String, IdTagInfoObject> mapNew = new HashMap<String, IdTagInfoObject>();
			for (int i = 0; i < objArray.length; i++) {
				mapNew.put(key[i], objArray[i]);
			}
			objectOutputStream.writeObject(mapNew);
		}else if(operateMethod == OperateMethod.update) {
			for (int i = 0; i < key.length; i++) {
				// Keys that are not in the stored map are skipped. Only status, parentIdTag and
				// expiryDate are copied onto the stored entry, and its other fields keep their
				// stored values.
				IdTagInfoObject idTagInfoObject = map.get(key[i]);
				if(idTagInfoObject != null) {
					idTagInfoObject.setStatus(objArray[i].status);
					idTagInfoObject.setParentIdTag(objArray[i].parentIdTag);
					idTagInfoObject.setExpiryDate(objArray[i].expiryDate);
				}
			}
			objectOutputStream.writeObject(map);
		}
		
		objectOutputStream.close();
	}
	
	/**
	 * Single-entry form of writeMultiple, with the same read-then-rewrite order and the same
	 * handling for each OperateMethod. For example, add with key "A" on a file holding {B}
	 * rewrites it as {A, B} and replaces any earlier entry under "A".
	 */
	public static void writeOnce(String key, String stringPath,
			IdTagInfoObject object,OperateMethod operateMethod) throws IOException, ClassNotFoundException {
		File file = new File(stringPath);
		file.createNewFile();
		HashMap<String, IdTagInfoObject> map = readHashMap(file);
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				fileOutputStream);
		if (operateMethod == OperateMethod.add) {
				map.put(key, object);
				objectOutputStream.writeObject(map);
		} else if (operateMethod == OperateMethod.delete) {
				map.remove(key);
				objectOutputStream.writeObject(map);	
		} else if(operateMethod == OperateMethod.deleteAll) {
			HashMap<String, IdTagInfoObject> mapnull = new HashMap<String, IdTagInfoObject>();
			objectOutputStream.writeObject(mapnull);		
		}
		else if(operateMethod == OperateMethod.createNew) {
			HashMap<String, IdTagInfoObject> mapNew = new HashMap<String, IdTagInfoObject>();
			mapNew.put(key, object);
			objectOutputStream.writeObject(mapNew);
		}
		else if(operateMethod == OperateMethod.update) {
			IdTagInfoObject idTagInfoObject = map.get(key);
			if(idTagInfoObject != null) {
				idTagInfoObject.setStatus(object.status);
				idTagInfoObject.setParentIdTag(object.parentIdTag);
				idTagInfoObject.setExpiryDate(object.expiryDate);
			}
			objectOutputStream.writeObject(map);
		}
		
		objectOutputStream.close();

	}

	/**
	 * Overwrites the file with the given map without reading it first, so whatever the file held
	 * before is replaced.
	 */
	public static void writeObject(String stringPath,
			HashMap<String, IdTagInfoObject> map) throws IOException {
		File file = new File(stringPath);
		file.createNewFile();
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				fileOutputStream);
		objectOutputStream.writeObject(map);
		objectOutputStream.close();
	}

	/**
	 * Returns the entry stored under key. It returns null when the key is absent, or when the file
	 * is missing, empty or not a serialized map, because every exception is caught.
	 */
	public static IdTagInfoObject read(String key, String stringPath) {
		File file = new File(stringPath);
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			objectInputStream = new ObjectInputStream(fileInputStream);
			Object object = objectInputStream.readObject();
			HashMap<String, IdTagInfoObject> map = (HashMap<String, IdTagInfoObject>) object;
			return map.get(key);
		} catch (Exception e) {
			return null;

		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Returns the deserialized map, or a new empty map on any exception. The generic cast is
	 * unchecked, so the types of the entries are not verified here.
	 */
	public static HashMap<String, IdTagInfoObject> readHashMap(File file) {
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			objectInputStream = new ObjectInputStream(fileInputStream);
			Object object = objectInputStream.readObject();
			return (HashMap<String, IdTagInfoObject>) object;
		} catch (Exception e) {
			return new HashMap<String, IdTagInfoObject>();

		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {

			}

		}
	}

	public static void main(String[] args) {
	}
}
