/*
 * One server reply: a status code and its raw text body.
 */
package com.ralmevel;

public class ResponsesData {
    public int responses_code = 0;
    public String responses_data = null;
}
