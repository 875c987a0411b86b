/*
 * A function taking one argument of type A and returning R.
 */
package eu.elsavel.interfaces.simple.getBy;

@FunctionalInterface
public interface GetBy1<R, A>
{
	R getBy(A a);
}
