/*
 * Splits chat text into whitespace-separated arguments, where double quotes keep spaces inside one
 * argument and, within quotes, a backslash escapes a quote or backslash.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.List;

final class ChatArguments {
    static List<String> parse(String text) {
        var values=new ArrayList<String>();
        var current=new StringBuilder();
        // active marks a started token, so a bare "" still yields an empty argument.
        boolean quoted=false,active=false;
        for(int i=0;i<text.length();i++){char c=text.charAt(i);if(quoted&&c=='\\'&&i+1<text.length()&&(text.charAt(i+1)=='"'||text.charAt(i+1)=='\\')){current.append(text.charAt(++i));active=true;continue;}if(c=='"'){quoted=!quoted;active=true;continue;}if(Character.isWhitespace(c)&&!quoted){if(active){values.add(current.toString());current.setLength(0);active=false;}continue;}current.append(c);active=true;}
        if(quoted)throw new IllegalArgumentException("Close the quotation mark.");
        if(active)values.add(current.toString());
        return values;
    }
}
