package cz.drabevex.tags.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads, writes and expires cookies for the whole site. Names and values are URL-encoded, because
 * names such as a request URI hold characters that a cookie refuses; an array is one cookie with its
 * encoded values joined by '|'.
 */
public class CookieUtil {
  private static final int MAX_AGE = 365 * 24 * 60 * 60;

  public static String getCookieValue(HttpServletRequest req, String name) {
    Cookie cookie = findCookie(req, name);
    return (cookie != null) ? decode(cookie.getValue()) : null;
  }

  public static String[] getCookieValues(HttpServletRequest req, String name) {
    Cookie cookie = findCookie(req, name);
    if (cookie == null)
      return null;
    if (cookie.getValue().length() == 0)
      return new String[0];
    String[] values = cookie.getValue().split("\\|");
    for (int i = 0; i < values.length; i++)
      values[i] = decode(values[i]);
    return values;
  }

  public static Collection getCookieCollection(HttpServletRequest req, String name) {
    String[] values = getCookieValues(req, name);
    return (values != null) ? new Vector(Arrays.asList(values)) : null;
  }

  public static void setCookie(HttpServletResponse resp, String name, String value) {
    addCookie(resp, encode(name), encode(value), MAX_AGE);
  }

  public static void setCookieArray(HttpServletResponse resp, String name, String[] values) {
    setCookieCollection(resp, null, name, Arrays.asList(values));
  }

  /** Writes the values, or expires the cookie that the request holds when there are none. */
  public static void setCookieCollection(HttpServletResponse resp, HttpServletRequest req,
      String name, Collection values) {
    if (values == null) {
      if (req != null && findCookie(req, name) != null)
        invalidateCookie(resp, name);
      return;
    }
    StringBuilder buf = new StringBuilder();
    for (Iterator it = values.iterator(); it.hasNext();) {
      buf.append(encode(String.valueOf(it.next())));
      if (it.hasNext())
        buf.append('|');
    }
    addCookie(resp, encode(name), buf.toString(), MAX_AGE);
  }

  /**
   * A value that the request parameter param gave is saved in the cookie; otherwise the cookie
   * wins, and without one the given value is saved. Returns the value that holds.
   */
  public static String getOrSaveCookieProperty(HttpServletRequest req, HttpServletResponse resp,
      String name, String param, String value) {
    if (param == null || req.getParameter(param) == null) {
      String cookieValue = getCookieValue(req, name);
      if (cookieValue != null)
        return cookieValue;
    }
    if (value != null)
      setCookie(resp, name, value);
    return value;
  }

  public static void invalidateCookie(HttpServletResponse resp, String name) {
    addCookie(resp, encode(name), "", 0);
  }

  /** Expires every cookie of the request whose name starts with the prefix. */
  public static void invalidateCookiePrefix(HttpServletResponse resp, HttpServletRequest req,
      String prefix) {
    Cookie[] cookies = req.getCookies();
    if (cookies == null)
      return;
    for (int i = 0; i < cookies.length; i++) {
      if (decode(cookies[i].getName()).startsWith(prefix))
        addCookie(resp, cookies[i].getName(), "", 0);
    }
  }

  private static Cookie findCookie(HttpServletRequest req, String name) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      String encoded = encode(name);
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(encoded))
          return cookies[i];
      }
    }
    return null;
  }

  private static void addCookie(HttpServletResponse resp, String name, String value, int maxAge) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath("/");
    cookie.setMaxAge(maxAge);
    resp.addCookie(cookie);
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return text;
    }
  }
}
