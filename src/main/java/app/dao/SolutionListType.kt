/*
 * Gson type token for ArrayList<Int>, used to decode the solution JSON.
 */
package app.dao

import com.google.gson.reflect.TypeToken

class SolutionListType : TypeToken<java.util.ArrayList<Int>>()
