// Stand-in for the app's servers, run on this machine: the account store shared by the XMPP and HTTP
// stand-ins (login, password, phone number) plus each user's banned users.
package stubs.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Accounts {
    public record Account(String login, String password, String phone) {
    }

    private final Map<String, Account> byLogin = new ConcurrentHashMap<>();
    private final Map<String, String> byPhone = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> bans = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long next = 100001;

    public synchronized Account add(String login, String password, String phone) {
        Account a = new Account(login, password, phone);
        byLogin.put(login, a);
        if (phone != null) byPhone.put(digits(phone), login);
        return a;
    }

    /** The account of this phone number; a new one (numeric login, random password) if it has none. */
    public synchronized Account forPhone(String phone) {
        String login = byPhone.get(digits(phone));
        if (login != null) return byLogin.get(login);
        while (byLogin.containsKey(String.valueOf(next))) next++;
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 12; i++) pass.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        return add(String.valueOf(next++), pass.toString(), phone);
    }

    public Account get(String login) {
        return login == null ? null : byLogin.get(login);
    }

    /** Login of the account whose phone has the same digits, or null. */
    public String byPhone(String number) {
        return number == null ? null : byPhone.get(digits(number));
    }

    public boolean check(String login, String password) {
        Account a = get(login);
        return a != null && a.password().equals(password);
    }

    public void ban(String by, String user, boolean ban) {
        Set<String> s = bans.computeIfAbsent(by, k -> ConcurrentHashMap.newKeySet());
        if (ban) s.add(user);
        else s.remove(user);
    }

    public boolean banned(String by, String user) {
        Set<String> s = bans.get(by);
        return s != null && s.contains(user);
    }

    static String digits(String s) {
        return s.replaceAll("\\D", "");
    }
}
