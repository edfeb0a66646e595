package c.b.a;

/**
 * Stand-in for an outside class that no registry serves under this name. TabMainActivity's
 * constructor builds one with no arguments and uses it for nothing else, so it does nothing.
 */
public class e_2 {
}
