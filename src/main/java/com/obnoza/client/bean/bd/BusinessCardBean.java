/*
 * Holds a business-card result as a log id, a count and a WordsResultBean whose ten fields are
 * each a list of strings. No accessors are declared here.
 */
package com.obnoza.client.bean.bd;

import java.util.List;

public class BusinessCardBean {

    private Long log_id;
    private Integer words_result_num;
    private WordsResultBean words_result;
    public static class WordsResultBean {
        private List<String> ADDR;
        private List<String> COMPANY;
        private List<String> EMAIL;
        private List<String> FAX;
        private List<String> MOBILE;
        private List<String> NAME;
        private List<String> PC;
        private List<String> TEL;
        private List<String> TITLE;
        private List<String> URL;
    }

}
