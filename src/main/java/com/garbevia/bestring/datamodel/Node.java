/*
 * Holds one binary search tree node: a Comparable payload and mutable left and right links that
 * tree code relinks through the setters. Ordering goes straight to the payload's own compareTo, so
 * a node whose payload is null throws NullPointerException when compared.
 */
package com.garbevia.bestring.datamodel;

/**
 * A node of BTree: a payload of type T and links to the smaller (left) and larger (right)
 * subtrees. Nodes are ordered by their payloads.
 *
 * @param <T> Payload type
 */
public class Node<T extends Comparable<T>> {

	private T type = null;
	private Node<T> leftChild = null;
	private Node<T> rightChild = null;

	public Node(T type) {
		this.type = type;
	}

	/**
	 * Copies the payload and both links, so the copy heads the same subtrees as the original.
	 */
	public Node(Node<T> node) {
		this.type = node.type;
		// Only the references are copied, so relinking a child below the copy also changes what
		// the original's subtree holds.
		this.leftChild = node.leftChild;
		this.rightChild = node.rightChild;
	}

	/**
	 * Compares this node's payload with another payload, negative when this one sorts first.
	 */
	public int compareTo(T other) {
		return this.type.compareTo(other);
	}

	public T getType() {
		return type;
	}

	public void setType(T type) {
		this.type = type;
	}

	public Node<T> getLeftChild() {
		return leftChild;
	}

	public void setLeftChild(Node<T> leftChild) {
		this.leftChild = leftChild;
	}

	public Node<T> getRightChild() {
		return rightChild;
	}

	public void setRightChild(Node<T> rightChild) {
		this.rightChild = rightChild;
	}
}
