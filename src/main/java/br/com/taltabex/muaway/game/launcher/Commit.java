/*
 * Plain data holder for one commit: its hash, its parent's hash, a version string, a minimum APK
 * version number and the list of file entries it carries. Fields are public, and the accessors
 * read and write them directly with no checks.
 */
package br.com.taltabex.muaway.game.launcher;

import java.util.ArrayList;

public class Commit {

    public String parent_commit_hash;
    public String commit_hash;
    public String version;
    public int minimum_apk_version_required;
    /**
     * Null until set; getCommit_file_data returns this same list object, so changes made through
     * it alter this commit.
     */
    public ArrayList<CommitFileData> commit_file_data;


    public String getParent_commit_hash() {
        return parent_commit_hash;
    }

    public void setParent_commit_hash(String parent_commit_hash) {
        this.parent_commit_hash = parent_commit_hash;
    }

    public String getCommit_hash() {
        return commit_hash;
    }

    public void setCommit_hash(String commit_hash) {
        this.commit_hash = commit_hash;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getMinimum_apk_version_required() {
        return minimum_apk_version_required;
    }

    public void setMinimum_apk_version_required(int minimum_apk_version_required) {
        this.minimum_apk_version_required = minimum_apk_version_required;
    }

    public ArrayList<CommitFileData> getCommit_file_data() {
        return commit_file_data;
    }

    public void setCommit_file_data(ArrayList<CommitFileData> commit_file_data) {
        this.commit_file_data = commit_file_data;
    }
}
