/*
 * Singly linked list node pairing one Filter with the next node.
 */
package obvetor.server.servlets;

public class FilterChainBase {
    Filter		filter;
    FilterChainBase	link;
}
