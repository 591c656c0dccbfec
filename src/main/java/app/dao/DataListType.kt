/*
 * Gson type token for ArrayList<Int>, used to decode puzzle_data JSON.
 */
package app.dao

import com.google.gson.reflect.TypeToken

class DataListType : TypeToken<java.util.ArrayList<Int>>()
