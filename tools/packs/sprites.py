"""Packs written by this module (filled in by its owner)."""


def packs():
    return {}
