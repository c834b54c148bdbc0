package br.com.taltabex.muaway.game.launcher;

/**
 * The body of commit_head.json: the newest commit and the oldest app build that may apply it.
 */
public class CommitHead {

    public String head;
    public int minimum_apk_version_required;


    public String getHead() {
        return head;
    }
}
