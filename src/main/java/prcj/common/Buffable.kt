package prcj.common

/** Marks a class whose objects the app passes around in Buff form. */
interface Buffable
