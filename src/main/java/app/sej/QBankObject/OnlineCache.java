/*
 * Keeps a local cache for an online session: the current sync version and role, two-way maps
 * between local numeric ids and string uuids for categories and questions, and a list of known
 * users. Callers update the maps and users through the setters, then call save() to write
 * everything to a binary file at the given path. load() resets all state and then reads the file
 * back in exactly the same field order that save() writes it. A file is accepted only if its
 * format version and stored user id match the current online session's user id.
 */
package app.sej.QBankObject;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants.UserRole;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class OnlineCache {
	/**
	 * Written as the first byte of the file; load() rejects any file whose first byte differs.
	 */
	private static final int SAVEFILE_VERSION = 1;
	public static class User {
		public String userId;
		public String username;
		public UserRole role;
		public User(String uuid, String username, UserRole role) {
			this.userId = uuid;
			this.username = username;
			this.role = role;
		}
		@Override
		public String toString() {
			return username + " (" + role.toString() + ")";
		}
	}
	
	private int syncVersion;
	private UserRole role;
	
	/**
	 * Each id-to-uuid map has a uuid-to-id twin, and the map, delete and load methods update both,
	 * so lookups work in either direction.
	 */
	private final HashMap<Long, String> categoryIdToUuidMapping;
	private final HashMap<String, Long> categoryUuidToIdMapping;
	private final HashMap<Long, String> questionIdToUuidMapping;
	private final HashMap<String, Long> questionUuidToIdMapping;
	
	private final ArrayList<User> users;
	
	private final Path filepath;
	public OnlineCache(Path filepath) {
		this.filepath = filepath;
		syncVersion = 0;
		role = UserRole.NONE;
		
		this.categoryUuidToIdMapping = new HashMap<>();
		this.categoryIdToUuidMapping = new HashMap<>();
		this.questionUuidToIdMapping = new HashMap<>();
		this.questionIdToUuidMapping = new HashMap<>();
		
		this.users = new ArrayList<>();
	}
	
	/**
	 * The version only moves forward: with the version at 5, a call with 3 is ignored and a call
	 * with 7 stores 7. An equal value is accepted.
	 */
	public void setSyncVersion(int syncVersion) {
		if (syncVersion < this.syncVersion) return;
		this.syncVersion = syncVersion;
	}
	public int getSyncVersion() {
		return syncVersion;
	}
	
	public void setRole(UserRole role) {
		this.role = role;
	}
	public UserRole getRole() {
		return role;
	}
	
	public void upsertUser(String uuid, String username, UserRole role) {
		boolean found = false;
		// The loop does not stop at the first match, so every entry with this uuid is updated; a
		// new user is added only when none matched.
		for (User user : users) {
			if (Objects.equals(user.userId, uuid)) {
				user.role = role;
				user.username = username;
				found = true;
			}
		}
		if (!found)
			users.add(new User(uuid, username, role));
	}
	public void removeUser(String uuid) {
		// Only the first user with a matching uuid is removed.
		for (User user : users) {
			if (Objects.equals(user.userId, uuid)) {
				users.remove(user);
				return; // modifying list while in for loop -> stop for loop afterwards
			}
		}
	}
	/**
	 * Returns the first user whose name matches, or null when none does.
	 */
	public User getUserFromUsername(String username) {
		for (User user : users) {
			if (Objects.equals(user.username, username))
				return user;
		}
		return null;
	}
	/**
	 * Returns the cache's own list, not a copy, so changes made by callers change the cache.
	 */
	public ArrayList<User> getUsers() {
		return users;
	}
	
	public void mapCategoryIdToUuid(long id, String uuid) {
		this.categoryIdToUuidMapping.put(id, uuid);
		this.categoryUuidToIdMapping.put(uuid, id);
	}
	/**
	 * The uuid must already be mapped, because a null from the map fails when it is unboxed to
	 * long and throws NullPointerException.
	 */
	public long getCategoryIdFromUuid(String uuid) {
		return this.categoryUuidToIdMapping.get(uuid);
	}
	/**
	 * Returns null for an id that has no mapping.
	 */
	public String getCategoryUuidFromId(long id) {
		return this.categoryIdToUuidMapping.get(id);
	}
	public void deleteCategoryFromUuid(String uuid) {
		// The uuid must be mapped, because the removed value is unboxed to find the id that is
		// removed from the other map.
		long categoryId = this.categoryUuidToIdMapping.remove(uuid);
		this.categoryIdToUuidMapping.remove(categoryId);
	}
	
	public void mapQuestionIdToUuid(long id, String uuid) {
		this.questionIdToUuidMapping.put(id, uuid);
		this.questionUuidToIdMapping.put(uuid, id);
	}
	public long getQuestionIdFromUuid(String uuid) {
		return this.questionUuidToIdMapping.get(uuid);
	}
	public String getQuestionUuidFromId(long id) {
		return this.questionIdToUuidMapping.get(id);
	}
	public void deleteQuestionFromUuid(String uuid) {
		long questionId = this.questionUuidToIdMapping.remove(uuid);
		this.questionIdToUuidMapping.remove(questionId);
	}
	
	/**
	 * The file is overwritten. Its layout is the version byte, the session user id, the sync
	 * version, the role id, then the category count with id and uuid pairs, the question count
	 * with id and uuid pairs, and the user count with uuid, name and role id triples. Only the
	 * id-to-uuid maps are written, because load() rebuilds the reverse maps from them.
	 */
	public void save() throws IOException {
		try (var out = new DataOutputStream(new FileOutputStream(filepath.toFile()))) {
			out.writeByte(SAVEFILE_VERSION);
			
			out.writeUTF(Globals.currentOnlineSession.getUserId());
			
			out.writeInt(syncVersion);
			out.writeInt(role.getId());
			
			out.writeInt(categoryIdToUuidMapping.size());
			for (var entry : categoryIdToUuidMapping.entrySet()) {
				out.writeLong(entry.getKey());
				out.writeUTF(entry.getValue());
			}
			
			out.writeInt(questionIdToUuidMapping.size());
			for (var entry : questionIdToUuidMapping.entrySet()) {
				out.writeLong(entry.getKey());
				out.writeUTF(entry.getValue());
			}
			
			out.writeInt(users.size());
			for (var entry : users) {
				out.writeUTF(entry.userId);
				out.writeUTF(entry.username);
				out.writeInt(entry.role.getId());
			}
			
		}
	}
	
	public void load() throws IOException {
		// State is cleared before the file is opened. A missing or rejected file therefore leaves
		// the cache empty with role NONE, and a read that fails partway leaves only the entries
		// read so far.
		syncVersion = 0;
		this.role = UserRole.NONE;
		categoryIdToUuidMapping.clear();
		categoryUuidToIdMapping.clear();
		questionIdToUuidMapping.clear();
		questionUuidToIdMapping.clear();
		users.clear();
		
		try (var in = new DataInputStream(new FileInputStream(filepath.toFile()))) {
			int savefileVersion = in.readByte();
			if (savefileVersion != SAVEFILE_VERSION)
				throw new IOException("Cache file has an invalid file version");
			
			String cacheFileUserId = in.readUTF();
			if (!cacheFileUserId.equals(Globals.currentOnlineSession.getUserId()))
				throw new IOException("Cache file was made for a different user");
			
			syncVersion = in.readInt();
			this.role = UserRole.fromId(in.readInt());
			
			// Each count is read just before its entries, in the same order that save() writes
			// them.
			int categories = in.readInt();
			for (int i = 0; i < categories; i++) {
				long id = in.readLong();
				String uuid = in.readUTF();
				categoryIdToUuidMapping.put(id, uuid);
				categoryUuidToIdMapping.put(uuid, id);
			}
			
			int questions = in.readInt();
			for (int i = 0; i < questions; i++) {
				long id = in.readLong();
				String uuid = in.readUTF();
				questionIdToUuidMapping.put(id, uuid);
				questionUuidToIdMapping.put(uuid, id);
			}
			
			int userCount = in.readInt();
			for (int i = 0; i < userCount; i++) {
				String userid = in.readUTF();
				String username = in.readUTF();
				UserRole role = UserRole.fromId(in.readInt());
				
				users.add(new User(userid, username, role));
			}
		}
	}
}
