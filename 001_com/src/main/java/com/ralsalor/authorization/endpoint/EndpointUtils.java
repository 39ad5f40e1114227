/*
 * Parses a space-separated scope string into tokens of the form [-][SCHEME:]NAME and picks out
 * names by scheme and by whether they carry the "-" removal prefix. extractWLRealms returns the
 * requested, non-removal names under the "wl" scheme. For example, "wl:a -wl:b c x:d" gives {a} as
 * requested wl tokens and {b} as wl tokens for removal, while "c" has no scheme and "x:d" belongs
 * to another scheme.
 */
package com.ralsalor.authorization.endpoint;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EndpointUtils {
	
	static private final RalsalorServerLogger logger = new RalsalorServerLogger(EndpointUtils.class, RalsalorLogger.MessagesBundles.CORE);
	
	public final static String RALSALOR_REALM_SCOPE_SCHEME = "wl";
	private final static String SCOPE_TOKEN_LOG_OUT_PREFIX = "-";
	private final static String SCOPE_SCHEME_SEPERATOR = ":";
	
	/**
	 * Returns the names of the requested scope tokens with the "wl" scheme.
	 */
	static public Set<String> extractWLRealms(String scope) {
        if(scope == null) {
        	// A null scope yields an immutable empty set instead of being parsed.
        	return Collections.emptySet();
        }

		ScopeRules scopeRules = ScopeRules.parse(scope);
		return scopeRules.getRequestedScopeTokens(RALSALOR_REALM_SCOPE_SCHEME);
	}

	static private Set<String> asScopeList(String scope) {
        if(scope == null) {
			return Collections.emptySet();
        }
        // Splits on runs of whitespace, so duplicate tokens collapse. Leading whitespace produces
        // an empty first piece, which ScopeToken.parse turns into null.
        return new HashSet<String>(Arrays.asList(scope.split("\\s+")));
	}

	static public class ScopeRules {
		/**
		 * May contain null from blank pieces, which is why getScopes checks each element.
		 */
		private final Set<ScopeToken> scopeTokens = new HashSet<ScopeToken>();

		private ScopeRules(String scopeString) {
			for(String scopeTokenString : EndpointUtils.asScopeList(scopeString)) {
				scopeTokens.add(ScopeToken.parse(scopeTokenString));
			}
		}

		/**
		 * Get the tokens to remove
		 */
		public Set<String> getScopeTokensForRemoval(String scheme) {
			return getScopes(scheme, true);
		}

		/**
		 * Get the tokens that are being requested
		 */
		
		public Set<String> getRequestedScopeTokens(String scheme) {
			return getScopes(scheme, false);
		}

		private Set<String> getScopes(String scheme, boolean remove) {
			// Despite its name, this set collects either removal or requested names, depending on
			// the remove flag.
			Set<String> scopeTokensForRemoval = new HashSet<String>();
			for(ScopeToken st : scopeTokens) {
				// StringUtils.equals is null-safe, so passing a null scheme selects tokens written
				// without a scheme, such as "c" or ":c".
				if(st != null && StringUtils.equals(st.scheme, scheme) && st.remove == remove) {
					scopeTokensForRemoval.add(st.name);
				}
			}
			return scopeTokensForRemoval;
		}

		static public ScopeRules parse(String scopeString) {
			return new ScopeRules(scopeString);
		}
	}

	static public class ScopeToken {
		private final boolean remove;
		private final String scheme;
		private final String name;

		public ScopeToken(boolean remove, String scheme, String name) {
			this.remove = remove;
			this.scheme = scheme;
			this.name = name;
		}

		//parses a string in the format of "[-][SCHEME:]SCOPE_NAME"
		static public ScopeToken parse(String scopeTokenString) {
			boolean remove = false;
			String scheme = null;
			String name = null;
			// An all-whitespace or null string gives a null token rather than one with an empty
			// name.
			String trimmedScopeTokenString = StringUtils.trimToNull(scopeTokenString);
			if(trimmedScopeTokenString == null)
				return null;
			// Only a single leading "-" is stripped: "--a" becomes a removal token named "-a", and
			// a lone "-" gives a removal token with an empty name.
			if(trimmedScopeTokenString.startsWith(SCOPE_TOKEN_LOG_OUT_PREFIX)){
				remove = true;
				trimmedScopeTokenString = trimmedScopeTokenString.substring(1);
			}
			// Only the first colon separates scheme from name, so "wl:a:b" gives scheme "wl" and
			// name "a:b".
			int indexOfColon = trimmedScopeTokenString.indexOf(SCOPE_SCHEME_SEPERATOR);
			if(indexOfColon >= 0) {
				scheme = trimmedScopeTokenString.substring(0 , indexOfColon);
				if(scheme.length() == 0) {
					// An empty scheme, as in ":a", counts as no scheme.
					scheme = null;
				}
				trimmedScopeTokenString = trimmedScopeTokenString.substring(indexOfColon + 1);
			}
			name = trimmedScopeTokenString;
			return new ScopeToken(remove, scheme, name);
		}
	}
}
