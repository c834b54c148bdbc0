/*
 * Describes one file in a commit: where it sits in the client and on the device, an action code,
 * two checksums, its compressed size and a type code, plus three fields that track an update
 * attempt. Every field is public, and each getter or setter touches exactly one field without
 * validation.
 */
package br.com.taltabex.muaway.game.launcher;

public class CommitFileData {

    public String client_path;
    public String client_file_name;
    public String android_local_file_path;

    public int action;
    /**
     * Held as a long so the full unsigned 32-bit range of an Adler-32 checksum fits without
     * turning negative.
     */
    public long file_hash_addler32;
    public String file_hash_md5;

    /**
     * An int, so a size above Integer.MAX_VALUE bytes cannot be stored here.
     */
    public int file_size_compressed;

    public int file_type;

    /**
     * On a new object these three start as false, false and 0, and they change only through their
     * setters or direct field writes.
     */
    public boolean is_working;
    public boolean update_success;
    public int update_action_attempt_count;


    public String getClient_path() {
        return client_path;
    }

    public void setClient_path(String client_path) {
        this.client_path = client_path;
    }

    public String getClient_file_name() {
        return client_file_name;
    }

    public void setClient_file_name(String client_file_name) {
        this.client_file_name = client_file_name;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getFile_hash_md5() {
        return file_hash_md5;
    }

    public void setFile_hash_md5(String file_hash_md5) {
        this.file_hash_md5 = file_hash_md5;
    }

    public long getFile_hash_addler32() {
        return file_hash_addler32;
    }

    public void setFile_hash_addler32(long file_hash_addler32) {
        this.file_hash_addler32 = file_hash_addler32;
    }

    public int getFile_size_compressed() {
        return file_size_compressed;
    }

    public void setFile_size_compressed(int file_size_compressed) {
        this.file_size_compressed = file_size_compressed;
    }

    public int getFile_type() {
        return file_type;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public boolean isIs_working() {
        return is_working;
    }

    public void setIs_working(boolean is_working) {
        this.is_working = is_working;
    }

    public boolean isUpdate_success() {
        return update_success;
    }

    public void setUpdate_success(boolean update_success) {
        this.update_success = update_success;
    }

    public int getUpdate_action_attempt_count() {
        return update_action_attempt_count;
    }

    public void setUpdate_action_attempt_count(int update_action_attempt_count) {
        this.update_action_attempt_count = update_action_attempt_count;
    }

    public String getAndroid_local_file_path() {
        return android_local_file_path;
    }

    public void setAndroid_local_file_path(String android_local_file_path) {
        this.android_local_file_path = android_local_file_path;
    }
}
