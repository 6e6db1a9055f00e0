/*
 * Stand-in for the maker's common library, which no package registry serves. It holds only the
 * members this project calls.
 */
package org.jfrog.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of strings made from comma-separated text, one trimmed entry an item.
 */
public class StringList extends ArrayList<String> {

    /**
     * @param commaSeparated the items, separated by commas
     */
    public StringList(String commaSeparated) {
        Arrays.stream(commaSeparated.split(",")).map(String::trim).forEach(this::add);
    }
}
