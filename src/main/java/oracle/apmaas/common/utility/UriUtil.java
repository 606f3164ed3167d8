package oracle.apmaas.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL building helpers.
 */
public class UriUtil
{
    /**
     * @return the two path parts joined by exactly one '/'
     */
    public static String combinePaths(String base, String toAppend)
    {
        // An empty part adds no slash; when both are empty, base is returned as given (null or
        // "").
        if (StringUtil.isEmpty(toAppend))
        {
            return base;
        }
        if (StringUtil.isEmpty(base))
        {
            return toAppend;
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = toAppend.startsWith("/");
        // e.g. ("a/", "/b") gives "a/b", ("a", "b") gives "a/b". Only one slash is removed, so
        // "a//" and "/b" give "a//b".
        if (slashEnd && slashStart)
        {
            return base + toAppend.substring(1);
        }
        return (slashEnd || slashStart) ? base + toAppend : base + '/' + toAppend;
    }

    /**
     * @return the parameters as a URL-encoded query string "n1=v1&amp;n2=v2" (without '?'); "" when there are none.
     *         A null value gives the bare name.
     */
    public static String createQueryString(Map<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        if (params != null)
        {
            // Parameters appear in the map's iteration order.
            for (Map.Entry<String, String> param : params.entrySet())
            {
                if (sb.length() > 0)
                {
                    sb.append('&');
                }
                // Form encoding: a space becomes '+' and '&' or '=' inside a value is escaped.
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                if (param.getValue() != null)
                {
                    sb.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the url with the query string appended after '?', or after '&amp;' when the url already has a query
     */
    public static String appendQueryString(String url, String query)
    {
        // An empty query leaves the url as it is, with no '?' added.
        if (StringUtil.isEmpty(query))
        {
            return url;
        }
        // Any '?' counts as an existing query; e.g. ("/x?a=1", "b=2") gives "/x?a=1&b=2".
        if (url.indexOf('?') < 0)
        {
            return url + '?' + query;
        }
        // A trailing '?' or '&' is not followed by a second separator.
        return (url.endsWith("?") || url.endsWith("&")) ? url + query : url + '&' + query;
    }
}
