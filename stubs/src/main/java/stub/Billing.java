// Part of the stand-in server for local runs and tests.
// Billing stand-in: there is no payment provider here. postPayment ALWAYS answers "Not paid": nothing is charged and no plan is granted.
package stub;

final class Billing {
    static boolean handle(Req r) throws Exception {
        if (!r.method.equals("postPayment")) return false;
        return r.uid == 0 ? r.status(401).text("Failed") : r.text("Not paid");
    }
}
