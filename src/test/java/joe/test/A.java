package joe.test;

/**
 * Test fixture: a class whose literal the heap-object tests use.
 */
public class A {
}
