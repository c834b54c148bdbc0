package com.androidnetworking.common;

/**
 * Stand-in (see AndroidNetworking): how urgent a request is. Requests run as they come.
 */
public enum Priority {
    LOW,
    IMMEDIATE
}
