/*
 * Exercises three example beans through JNDI: a stateful counter, a stateless greeter whose notes
 * show a rollback, and an entity account that is created, found, updated and listed by owner. The
 * first argument picks the JRMP or IIOP context factory, the second the name server, the third the
 * account id, and a fourth argument "keep" leaves the account in place.
 */
package examples;

import account.Account;
import account.AccountHome;
import counter.Counter;
import counter.CounterHome;
import hello.Hello;
import hello.HelloHome;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Calls the example beans: java examples.EjbClient [jrmp|iiop] [host:port]
 */
public class EjbClient {
    /**
     * Narrowing, rather than a plain cast, lets a stub for either protocol be cast to the
     * requested type.
     */
    static Object lookup(Context ctx, String name, Class type) throws Exception {
        return PortableRemoteObject.narrow(ctx.lookup(name), type);
    }

    public static void main(String[] args) throws Exception {
        boolean iiop = args.length > 0 && args[0].equalsIgnoreCase("iiop");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, iiop ? "obvetor.ejb.client.IIOPFactory" : "obvetor.ejb.client.JRMPFactory");
        env.put("obvetor.ejb.nameServer1", args.length > 1 ? args[1] : "127.0.0.1:2050");
        Context ctx = new InitialContext(env);

        CounterHome counterHome = (CounterHome) lookup(ctx, "Counter", CounterHome.class);
        Counter counter = counterHome.create(10);
        // The counter is created at 10, and concatenation evaluates left to right, so this prints
        // "stateful: 11 12".
        System.out.println("stateful: " + counter.increment() + " " + counter.increment());
        counter.remove();

        HelloHome helloHome = (HelloHome) lookup(ctx, "Hello", HelloHome.class);
        Hello hello = helloHome.create();
        for (int i = 1; i <= 3; i++)
            System.out.println("stateless: " + hello.greet("call " + i));
        int notes = hello.countNotes();
        hello.addNote("kept", false);
        hello.addNote("rolled back", true);
        // HelloBean marks the second call's transaction rollback-only, so the count should grow by
        // one: only the first note is kept.
        System.out.println("transactions: " + notes + " -> " + hello.countNotes() + " notes");

        AccountHome accountHome = (AccountHome) lookup(ctx, "Account", AccountHome.class);
        int id = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        Account created = accountHome.create(id, "ann", 10.0);
        // Finds the same account again by its Integer primary key, then raises its balance from 10
        // to 15.
        Account found = (Account) PortableRemoteObject.narrow(accountHome.findByPrimaryKey((Integer) created.getPrimaryKey()), Account.class);
        found.setBalance(found.getBalance() + 5);
        Collection owned = accountHome.findOwnerEquals("ann");
        for (Iterator i = owned.iterator(); i.hasNext(); ) {
            Account a = (Account) PortableRemoteObject.narrow(i.next(), Account.class);
            System.out.println("entity: " + a.getId() + " " + a.getOwner() + " " + a.getBalance());
        }
        if (args.length > 3 && args[3].equals("keep"))
            return;
        created.remove();
        System.out.println("entity: removed, " + accountHome.findOwnerEquals("ann").size() + " left");
    }
}
