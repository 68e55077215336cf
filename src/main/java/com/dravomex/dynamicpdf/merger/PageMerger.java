/*
 * Builds a flat, breadth-first list of MergeNode elements from a tree of dictionaries and arrays,
 * and attaches page and reference actions to those nodes. collectElements records the resolver,
 * options and level window in fields, then seeds root nodes from the root object. expandChildren
 * walks the list while appending to it, so children found in one pass are expanded in the same
 * pass. addItemFor and addLinkedItem turn numbers and the two recognized dictionary types into
 * actions. Actions are kept only when their target's page index lies inside the window that
 * isWithinLevel checks.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.ElementList;
import com.dravomex.dynamicpdf.ExtensionsInfo;

public class PageMerger extends ElementList {
    /**
     * The two names a type entry is compared against in getRecognizedType: a match with the first
     * gives type 1, a match with the second gives type 2.
     */
    private static String[] keys = {decryptString(toCharsSeeded("")), decryptString(toCharsSeeded(""))};
    /**
     * Count of filled slots in the inherited strElementList, and the index at which the next node
     * is stored.
     */
    private int elementCount = 0;
    // Elements before this index have had their children expanded, so that the expansion at the end
    // of a nested collectElements is not repeated by the outer one.
    private int expandedCount = 0;
    /**
     * Resolver passed to every resolve call and to new MergeNode instances; set at the start of
     * each collectElements call.
     */
    private OutputIntentTarget resources = null;
    private ExtensionsInfo options = null;
    /**
     * Level window: startLevel counts from 1, and levelSpan is the number of page indexes accepted
     * from startLevel - 1 on.
     */
    private int startLevel = 0;
    private int levelSpan = 0;

    // Returns 1 or 2 when the source has one of the two recognized type values, 0 otherwise.
    private int getRecognizedType(MergeSource source) {
        boolean z = PdfDocument.controlFlag;
        int result = 0;
        DictionaryEntry item = source.getFirstEntry();
        if (!z && item == null) {
            return result;
        }
        // With the control flag clear, the first matching entry decides the result; with it set,
        // the scan goes on and the last match wins.
        do {
            if (item.getKey().getCode() == 5479461) {
                if (((PdfName) item.getValue()).getName().equals(keys[0])) {
                    if (!z) {
                        return 1;
                    }
                    result = 1;
                }
                if (((PdfName) item.getValue()).getName().equals(keys[1])) {
                    result = 2;
                    if (!z) {
                        return 2;
                    }
                }
            }
            item = item.getNext();
        } while (item != null);
        return result;
    }

    /**
     * Builds one action from a recognized dictionary: type 1 gives a PageAction, type 2 a
     * ReferenceAction. The action targets the dictionary's own reference entry if it has one,
     * otherwise the node's reference, and is added to the node only when that target is inside the
     * level window.
     */
    private void addLinkedItem(MergeSource source, int destType, MergeNode node) {
        PdfObject fixedObj = null;
        boolean z = PdfDocument.controlFlag;
        DictionaryEntry item = source.getFirstEntry();
        int pageNum = -1;
        PdfReference elemRef = null;
        // Reads the reference, the fixed marker and the page number from the dictionary's entries,
        // and marks the entry with code 63658 as not included.
        for (; item != null; item = item.getNext()) {
            // Each case falls through to the next one only when the control flag is set.
            switch (item.getKey().getCode()) {
                case 1063:
                    elemRef = (PdfReference) item.getValue();
                    if (!z) {
                        break;
                    }
                case 63658:
                    item.setIncluded(false);
                    if (!z) {
                        break;
                    }
                case 81197:
                    fixedObj = item.getValue();
                    if (!z) {
                        break;
                    }
                case 3420740:
                    pageNum = ((PdfNumber) item.getValue()).intValue();
                    break;
                default:
                    break;
            }
        }
        if (destType == 1) {
            if (elemRef != null) {
                // The target's highest requested page number only grows; with a stored maximum of
                // 3 and pageNum 7 it becomes 7, while pageNum 2 leaves it at 3.
                if (elemRef.getEntry().getInfo().getMaxPageNumber() < pageNum) {
                    elemRef.getEntry().getInfo().setMaxPageNumber(pageNum);
                }
                PageAction item2 = new PageAction(elemRef, source);
                // A fixed action keeps no page number unless the control flag is set; otherwise it
                // carries pageNum, which stays -1 when the dictionary had no page entry.
                if (fixedObj != null) {
                    item2.setFixed(true);
                    if (z) {
                        item2.setPageNumber(pageNum);
                    }
                } else {
                    item2.setPageNumber(pageNum);
                }
                // The action is built in either case but is kept only for targets inside the
                // window.
                if (isWithinLevel(elemRef.getEntry().getInfo().getPageIndex())) {
                    node.addAction(item2);
                    return;
                }
                return;
            }
            // Without a reference entry the action points at the node's own reference, and the
            // maximum page number is not updated on this path.
            PageAction item3 = new PageAction(node.getReference(), source);
            if (fixedObj != null) {
                item3.setFixed(true);
                if (z) {
                    item3.setPageNumber(pageNum);
                }
            } else {
                item3.setPageNumber(pageNum);
            }
            if (isWithinLevel(node.getReference().getEntry().getInfo().getPageIndex())) {
                node.addAction(item3);
            } else {
                return;
            }
            if (!z) {
                return;
            }
        }
        if (destType == 2) {
            if (elemRef != null) {
                ReferenceAction mergeAction = new ReferenceAction(elemRef, source);
                if (elemRef.getEntry() != null && isWithinLevel(elemRef.getEntry().getInfo().getPageIndex())) {
                    node.addAction(mergeAction);
                    return;
                }
                return;
            }
            // Unlike the branch above, this checks that the node's reference exists before using
            // it.
            ReferenceAction mergeAction2 = new ReferenceAction(node.getReference(), source);
            if (node.getReference() != null && isWithinLevel(node.getReference().getEntry().getInfo().getPageIndex())) {
                node.addAction(mergeAction2);
            }
        }
    }

    /**
     * Turns one child object of a node into an action: a number becomes a page action on the
     * node's own reference, and a dictionary of a recognized type goes to addLinkedItem. Objects
     * of other types add nothing.
     */
    private void addItemFor(MergeNode node, PdfObject item) {
        boolean z = PdfDocument.controlFlag;
        if (item instanceof PdfNumber) {
            // A number can only be tied to the node's reference when that reference has an entry
            // with data.
            if (node.getReference() == null || node.getReference().getEntry() == null || node.getReference().getEntry().getData() == null) {
                return;
            }
            if (node.getReference().getEntry().getInfo().getMaxPageNumber() < ((PdfNumber) item).intValue()) {
                node.getReference().getEntry().getInfo().setMaxPageNumber(((PdfNumber) item).intValue());
            }
            PageAction mergeItem = new PageAction(node.getReference(), item);
            mergeItem.setPageNumber(((PdfNumber) item).intValue());
            if (isWithinLevel(node.getReference().getEntry().getInfo().getPageIndex())) {
                node.addAction(mergeItem);
            } else {
                return;
            }
            if (!z) {
                return;
            }
        }
        if (item instanceof MergeSource) {
            // A type-1 result is tested first. A dictionary that getRecognizedType rates 0 adds
            // nothing here, because expandChildren turns such dictionaries into child nodes
            // instead.
            if (getRecognizedType((MergeSource) item) == 1) {
                addLinkedItem((MergeSource) item, 1, node);
                if (!z) {
                    return;
                }
            }
            if (getRecognizedType((MergeSource) item) == 2) {
                addLinkedItem((MergeSource) item, 2, node);
            }
        }
    }

    /**
     * Accepts indexes from startLevel - 1 up to, but not including, startLevel - 1 + levelSpan.
     * For example, startLevel 3 and levelSpan 2 accept 2 and 3 but reject 1 and 4, and a levelSpan
     * of 0 accepts nothing.
     */
    private boolean isWithinLevel(int pageLevel) {
        if (pageLevel < this.startLevel - 1 || pageLevel >= (this.startLevel - 1) + this.levelSpan) {
            return false;
        }
        return true;
    }

    /**
     * Expands every element not yet expanded by looking at its linked object. Unrecognized
     * dictionaries become child nodes appended to the list, arrays are opened one level, and
     * everything else is passed to addItemFor on the current node.
     */
    private void expandChildren() {
        boolean z = PdfDocument.controlFlag;
        IccProfileData array = null;
        // elementCount grows inside the loop, so nodes appended here are visited later in the same
        // pass, giving a breadth-first walk.
        for (int i = this.expandedCount; i < this.elementCount; i++) {
            PdfObject linkedObject = ((MergeNode) this.strElementList[i]).getLinkedObject();
            classify: {
                if (linkedObject instanceof PdfReference) {
                    if (linkedObject.resolve(this.resources) instanceof MergeSource) {
                        // A dictionary with no recognized type is a subtree, not an action, so it
                        // becomes a new node whose parent is the current element.
                        if (getRecognizedType((MergeSource) linkedObject.resolve(this.resources)) < 1) {
                            MergeNode newNode = new MergeNode((MergeSource) linkedObject.resolve(this.resources), this.resources);
                            newNode.initialize((MergeNode) this.strElementList[i], this.options.lookup(((PdfReference) linkedObject).getObjectNumber()), this.startLevel, this.levelSpan, this.options);
                            super.setElement(this.elementCount, newNode);
                            this.elementCount++;
                            if (!z) {
                                break classify;
                            }
                        }
                        addItemFor((MergeNode) this.strElementList[i], linkedObject);
                        if (!z) {
                            break classify;
                        }
                    }
                    // An array reached through a reference is remembered and its elements are
                    // handled below, after this block.
                    if (linkedObject.resolve(this.resources) instanceof IccProfileData) {
                        array = (IccProfileData) linkedObject.resolve(this.resources);
                        if (!z) {
                            break classify;
                        }
                    }
                    addItemFor((MergeNode) this.strElementList[i], linkedObject);
                    if (!z) {
                        break classify;
                    }
                }
                if (linkedObject instanceof IccProfileData) {
                    array = (IccProfileData) linkedObject.resolve(this.resources);
                    if (z) {
                        addItemFor((MergeNode) this.strElementList[i], linkedObject);
                    }
                } else {
                    addItemFor((MergeNode) this.strElementList[i], linkedObject);
                }
            }
            // Each array element is treated like a linked object: unrecognized dictionaries,
            // direct or referenced, become child nodes, and anything else goes to addItemFor. An
            // empty array ends the loop on the first bounds check.
            if (array != null) {
                int j = 0;
                // When set, the bounds are checked before the next element is handled.
                boolean done = false;
                if (!z) {
                    j = 0;
                    done = true;
                }
                while (true) {
                    if (done) {
                        if (j >= array.size()) {
                            array = null;
                            break;
                        } else {
                            done = false;
                        }
                    }
                    element: {
                        if (array.get(j) instanceof MergeSource) {
                            if (getRecognizedType((MergeSource) array.get(j)) < 1) {
                                MergeNode newNode2 = new MergeNode((MergeSource) array.get(j), this.resources);
                                // A direct array has no object number, so its dictionaries get no slot.
                                newNode2.initialize((MergeNode) this.strElementList[i], linkedObject instanceof PdfReference ? this.options.lookup(((PdfReference) linkedObject).getObjectNumber()) : null, this.startLevel, this.levelSpan, this.options);
                                super.setElement(this.elementCount, newNode2);
                                this.elementCount++;
                                if (!z) {
                                    break element;
                                }
                            }
                            addItemFor((MergeNode) this.strElementList[i], array.get(j));
                            if (!z) {
                                break element;
                            }
                        }
                        if (array.get(j) instanceof PdfReference && array.get(j).resolve(this.resources) instanceof MergeSource) {
                            if (getRecognizedType((MergeSource) array.get(j).resolve(this.resources)) < 1) {
                                MergeNode newNode3 = new MergeNode((MergeSource) array.get(j).resolve(this.resources), this.resources);
                                newNode3.initialize((MergeNode) this.strElementList[i], this.options.lookup(((PdfReference) array.get(j)).getObjectNumber()), this.startLevel, this.levelSpan, this.options);
                                super.setElement(this.elementCount, newNode3);
                                this.elementCount++;
                                if (!z) {
                                    break element;
                                }
                            }
                            addItemFor((MergeNode) this.strElementList[i], array.get(j));
                            if (z) {
                                addItemFor((MergeNode) this.strElementList[i], array.get(j));
                            }
                        } else {
                            addItemFor((MergeNode) this.strElementList[i], array.get(j));
                        }
                    }
                    j++;
                    done = true;
                }
            }
        }
        // Marks every node present now as expanded, including those added in this pass, so a later
        // call starts after them.
        this.expandedCount = this.elementCount;
    }

    /**
     * Decodes a char array in place by XOR with a key that repeats every five positions, then
     * interns the result so equal names share one String.
     */
    private static String decryptString(char[] input) {
        int value = input.length;
        for (int i = 0; value > i; i++) {
            input[i] = (char) (input[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '@' : '.' : 30 : 'Z' : 7));
        }
        String result = new String(input).intern();
        return result;
    }

    /**
     * Copies the string's chars; for a one-char string the single char is XORed with 64 before
     * decryptString runs.
     */
    private static char[] toCharsSeeded(String target) {
        char[] dataBuffer = target.toCharArray();
        if (dataBuffer.length < 2) {
            dataBuffer[0] = (char) (dataBuffer[0] ^ 64);
        }
        return dataBuffer;
    }

    /**
     * Entry point that sets the resolver, options and level window for the whole walk, then seeds
     * root nodes with no parent. It can be called again, directly or through recursion;
     * elementCount keeps growing across calls.
     */
    public void collectElements(PdfObject rootObj, OutputIntentTarget resources, ExtensionsInfo options, int level, int levelSpan) {
        boolean z = PdfDocument.controlFlag;
        IccProfileData rootObjAr = null;
        this.resources = resources;
        this.options = options;
        this.startLevel = level;
        this.levelSpan = levelSpan;
        // A reference may resolve to one root dictionary or to an array of roots; any other target
        // adds nothing.
        if (rootObj instanceof PdfReference) {
            PdfObject target = rootObj.resolve(resources);
            if (target instanceof MergeSource) {
                MergeNode newNode = new MergeNode((MergeSource) target, resources);
                newNode.initialize(null, options.lookup(((PdfReference) rootObj).getObjectNumber()), level, levelSpan, options);
                super.setElement(this.elementCount, newNode);
                this.elementCount++;
            } else if (target instanceof IccProfileData) {
                rootObjAr = (IccProfileData) rootObj.resolve(resources);
            }
        } else if (rootObj instanceof IccProfileData) {
            rootObjAr = (IccProfileData) rootObj;
        }
        if (rootObjAr != null) {
            int i = 0;
            if (z || 0 < rootObjAr.size()) {
                do {
                    entry: {
                        // Only referenced entries are used: a reference to a dictionary becomes a
                        // root node, and a reference to an array is collected recursively. Direct
                        // entries of the root array are skipped.
                        if (rootObjAr.get(i) instanceof PdfReference) {
                            if (((PdfReference) rootObjAr.get(i)).resolve(resources) instanceof MergeSource) {
                                MergeNode newNode2 = new MergeNode((MergeSource) ((PdfReference) rootObjAr.get(i)).resolve(resources), resources);
                                newNode2.initialize(null, options.lookup(((PdfReference) rootObjAr.get(i)).getObjectNumber()), level, levelSpan, options);
                                super.setElement(this.elementCount, newNode2);
                                this.elementCount++;
                                if (!z) {
                                    break entry;
                                }
                            }
                            if (((PdfReference) rootObjAr.get(i)).resolve(resources) instanceof IccProfileData) {
                                // The nested call appends to the same list and expands its nodes
                                // before returning; expandedCount then stops the outer
                                // expandChildren from repeating that work.
                                collectElements(rootObjAr.get(i), resources, options, level, levelSpan);
                            }
                        }
                    }
                    i++;
                } while (i < rootObjAr.size());
            }
        }
        // Expands only nodes not already expanded by a nested call.
        expandChildren();
    }
}
