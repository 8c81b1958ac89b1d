package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

/**
 * The B-Tree class contains all necessary methods for using a B-Tree structure.
 * 
 * <p><b>Classes used:</b><br>FCSLogger<br>GeneralUtilities</p>
 * 
 * @param <T> Generic type
 */
public class BTree<T extends Comparable<T>> {

	//Fields
	private FCSLogger logger = null;
	/**
	 * Nodes with smaller keys hang to the left and larger keys to the right. An equal key is never
	 * stored twice.
	 */
	private Node<T> root = null;
	private int numberOfNodes = 0;
	private int height = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param context Application Context object
	 */
	public BTree(Context context) {
		super();
		
		GeneralUtilities.setContext(context);
		this.logger = FCSLogger.getInstance();
    	logger.method_entry_trace();
	}

	/**
	 * Gets the numberOfNodes field.
	 **/ 
	public int getNumberOfNodes() {
		return this.numberOfNodes;
	}
	
	/**
	 * Gets the height field.
	 **/ 
	public int getHeight() {
		return this.height;
	}

	/**
	 * Adds a new node to the tree.
	 * 
	 * <p><b>Classes used:</b><br>None</p>
	 **/ 
	public boolean insert(Node<T> node) {
		
		// Returns true only when this call created the root. Attaching a child or replacing a
		// payload leaves it false.
		boolean newNode = false;
		boolean inserted = false;
		
		try {
			if (this.root == null) {
				// No root node exists, create one
				this.root = new Node<T>(node);
				this.numberOfNodes = 1;
				newNode = true;
			} else {

				Node<T> previousNode = null;
				Node<T> currentNode = this.root;
				int nodecomp = 0;

				while (!inserted) {
					nodecomp = node.compareTo(currentNode.getType());
					// An equal key keeps the existing node and its links. Only the payload moves
					// across, the argument's payload is set to null, and the node count stays the
					// same.
					if (nodecomp == 0) {
						currentNode.setType(node.getType());
						node.setType(null);
						inserted = true;
					} else if (nodecomp > 0) {
						previousNode = currentNode;
						currentNode = currentNode.getRightChild();

						//If child doesn't exist, go ahead and put it in
						if (currentNode == null) {
							// The argument node itself becomes the leaf, so any children it
							// already has are attached along with it.
							previousNode.setRightChild(node);
							this.numberOfNodes++;
							inserted = true;
						}					
					} else if (nodecomp < 0) {
						previousNode = currentNode;
						currentNode = currentNode.getLeftChild();

						//If child doesn't exist, go ahead and put it in
						if (currentNode == null) {
							previousNode.setLeftChild(node);
							this.numberOfNodes++;
							inserted = true;
						}
					}
				}

			}

		
		} catch (Exception exception) {
			logger.exception(null,exception);
        }
		
		return newNode;
	}
	
	/**
	 * Finds a node within the tree.
	 * 
	 * <p><b>Classes used:</b><br>None</p>
	 * 
	 **/ 
	public Node<T> find(Node<T> node) {
		Node<T> discoveredNode = null;
		boolean discovered = false;
		boolean bottomOfTree = false;
		// Counts the nodes visited and feeds only the debug log. A miss after three visited nodes
		// logs 3.
		int comparisonCount = 0;
		
		try {
	    	if (this.root != null) {
	    		Node<T> currentNode = this.root;
	    		int nodecomp = 0;
		    	while (!discovered && !bottomOfTree) {
		  	      nodecomp = node.compareTo(currentNode.getType());
			      if (nodecomp == 0) {
			    	  discoveredNode = currentNode;
			    	  discovered = true;
		    		  comparisonCount++;
				  } else { 
					  if (nodecomp > 0) {
			    		  comparisonCount++;
			    		  currentNode = currentNode.getRightChild();
			    		  if (currentNode == null) {
			    			  bottomOfTree = true;
			    		  }
			    	  } else if (nodecomp < 0) {
			    		  comparisonCount++;
			    		  currentNode = currentNode.getLeftChild();
			    		  if (currentNode == null) {
			    			  bottomOfTree = true;
			    		  }
			    	  }
				  }
		    	}
	    	}
	    	logger.debug(null,"Comparison Count :" +
	    			comparisonCount);
	    	if (discovered) {
	    		logger.debug(null,"Discovered");
	    		logger.debug(null,discoveredNode.getType().toString());
	    	} else {
	    		logger.debug(null,"NOT Discovered");
	    	}
		} catch (Exception exception) {
			logger.exception(null,exception);
        }
		// Null when the tree is empty or no key compares equal.
		return discoveredNode;
	}
	
	public void clearData() {
		// Dropping the root releases every node. The height is reset along with the count.
		this.root = null;
		this.numberOfNodes = 0;
		this.height = 0;
	}
	
}
